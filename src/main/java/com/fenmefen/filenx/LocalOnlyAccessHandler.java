/*
 * HTTP handler that answers UI requests from non-loopback addresses with 403 and marks them
 * handled. Returning without marking a request lets it go on to the next handler.
 */
package com.fenmefen.filenx;

import java.io.IOException;
import java.net.InetAddress;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

public class LocalOnlyAccessHandler extends AbstractHttpHandler {
    public LocalOnlyAccessHandler() {
    }


    public void handle(String pathInContext,
                       String pathParams,
                       HttpRequest req,
                       HttpResponse resp)
        throws HttpException, IOException
    {
    	// The check is skipped for error dispatches (error status attribute set), when secure.ui
    	// is no, or when ui.secret is random.
    	if(req.getAttribute("javax.servlet.error.status_code") != null) return;
        if("no".equals(System.getProperty("secure.ui","yes"))) return;
        if("random".equals(System.getProperty("ui.secret","hi"))) return;
        String ip = req.getRemoteAddr().trim();
        if(InetAddress.getByName(ip).isLoopbackAddress()) return;
        else {
            System.err.println("Denied UI access from non-local IP: "+ip);
            System.err.println("Length: "+ip.length());
            resp.sendError(403);
            req.setHandled(true);
        }
    }
}
