/*
 * DWR converter that sends JRuby RubyTime values out as dates by handing their java.util.Date to
 * DateConverter. Inbound conversion is refused.
 */
package com.fenmefen.filenx;

import org.jruby.RubyTime;

import uk.ltd.getahead.dwr.ConversionException;
import uk.ltd.getahead.dwr.InboundContext;
import uk.ltd.getahead.dwr.InboundVariable;
import uk.ltd.getahead.dwr.OutboundContext;
import uk.ltd.getahead.dwr.convert.DateConverter;

/**
 * A DWR converter to serialize RubyTime objects to Date.
 */
public class RubyTimeConverter extends DateConverter {

    @Override
    public Object convertInbound(Class clz, InboundVariable var, InboundContext ctx) throws ConversionException {
        throw new UnsupportedOperationException("Inbound not supported!");
    }
    
    @Override
    public String convertOutbound(Object data, String name, OutboundContext ctx) throws ConversionException {
        // data must be a RubyTime; any other type fails the cast with ClassCastException.
        RubyTime time = (RubyTime) data;
        return super.convertOutbound(time.getJavaDate(),name,ctx);
    }
}
