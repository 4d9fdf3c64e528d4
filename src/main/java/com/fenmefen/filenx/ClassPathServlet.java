package com.fenmefen.filenx;

import java.io.IOException;

import org.mortbay.jetty.servlet.Default;
import org.mortbay.util.Resource;

/**
 * A {@link Default} subclass that serves content directly from the
 * classpath instead of a physical folder.
 * 
 * This class will respond when the request begins with some initialization-time
 * parameter.  For example, "/lib/jquery.js" would be based relative to the basePath,
 * such as "/ui/lib/jquery.js", because "/ui" is the basePath for the application.  
 */
public class ClassPathServlet extends Default {

    @Override
    protected Resource getResource(String path) throws IOException {
        String resource = getInitParameter("basePath")+"/"+path;
        resource = resource.replaceAll("//+","/");
        return Resource.newSystemResource(resource);
    }
    
}
