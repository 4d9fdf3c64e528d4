/*
 * Carries Comspace calls over HTTP POST: resolve turns a URL name into a proxy that posts an
 * Envelope as multipart form data to name/method, sending the name in an ObjectName header as
 * well. Binding starts one embedded HTTP server per port taken from the name. Each server's
 * handler looks the header's name up in the shared registry, invokes it with the method from the
 * last path segment, and writes the result back as multipart. Subscribing binds a stub Invokable
 * that forwards to the current Receiver, and errors on either side come back as an "error"
 * property.
 */
package com.fenmefen.combadge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.HttpServer;
import org.mortbay.http.MultiPartResponse;
import org.mortbay.http.handler.AbstractHttpHandler;
import org.mortbay.util.InetAddrPort;
import org.mortbay.util.MultiException;

/**
 * An on-demand HTTP-tier Comspace implementation.
 */

public class HttpComspace extends AbstractComspace {
	  /**
	   * Running servers keyed by the InetAddrPort string, so later bindings on the same port reuse
	   * the first server.
	   */
	  private Map<String, HttpServer> servers = new HashMap<String, HttpServer>();
	  private static final String OBJECT_NAME_HEADER = "ObjectName";

	  static {
		  // certificate checks stay on unless ssl.check=easy is set explicitly
		  ProtocolSocketFactory factory =
			  System.getProperty("ssl.check", "strict").equals("easy") ? 
	        		new SSLFactories.EasySSLProtocolSocketFactory() : new SSLFactories.StrictSSLProtocolSocketFactory();
		  // Registering the scheme is process-wide, so every commons-httpclient connection to
		  // https uses the chosen factory, with 443 as the default port.
		  Protocol https = new Protocol("https", factory, 443);
		  Protocol.registerProtocol("https", https);
	  }
	  
	  public InvokableProxy resolve(String name) {
	    URL url;
		try {
			url = new URL(name);
		} catch (MalformedURLException e) {
			return null;
		}
	    InetSocketAddress addr = new InetSocketAddress(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
	    return (addr.isUnresolved()) ? null : new HttpInvokableProxy(name);
	  }

	  //
	  // Servers are started on demand in internalBind
	  //
	  public void start() {
	  }
	  
	  /**
	   * Stops every server and then forgets them all, so a later bind starts new servers.
	   */
	  public void stop() {
	    for (HttpServer server : servers.values()) {
	    	try {
				server.stop(true);
			} catch (InterruptedException e) {
				// ignore
			}
	    }
	    servers.clear();
	  }

	  @Override
	  public void internalSubscribe(String name, final Receiver receiver) {
		// Goes through bind, so the subscription also replaces any Invokable already bound under
		// the same name.
		bind(name, new Invokable() {
			  public Envelope invoke(final String method, final Envelope args) {
				  // The Receiver is looked up at call time, so a call that arrives after
				  // unsubscribe is dropped.
				  final Receiver r = subscriptions.get(name);
				  if (r != null) {
					  r.receive(args, method);
				  }
				  // The sender always gets an empty Envelope back.
				  return new Envelope();
			  }
		  });
	  }
	  
	  @Override
	  public void internalBind(String name, Invokable object) {
	    // Only the port of the name is used; the host part plays no role in where the server
	    // listens.
	    InetAddrPort addr = new InetAddrPort(InternetComspace.getPort(name));
	    try {
	      // A port that already has a server is reused; the new name is reachable there because
	      // the handler looks names up in the shared registry.
	      if (servers.containsKey(addr.toString())) {
	        return;
	      }

	      HttpServer server = new HttpServer();
	      HttpContext context = new HttpContext();
	      context.setContextPath("/");
	      context.addHandler(new HttpInvokableHandler());
	      server.addContext(context);
	      server.addListener(addr);
	      server.start();

	      servers.put(addr.toString(), server);
	    } catch (IOException e) {
	      // Startup failures surface as an unchecked Error out of bind.
	      throw new Error(e);
	    } catch (MultiException e) {
	      throw new Error(e);
	    }
	  }


	/**
	 * The reply Envelope is discarded, and a name that doesn't resolve is skipped without any
	 * signal.
	 */
	public void tell(String name, String subject, Envelope msg) {
		InvokableProxy proxy = resolve(name);
		if (proxy != null) {
			proxy.invoke(subject, msg);
			try {
				proxy.close();
			}
			catch (IOException e) {
				//
			}
		}
	}

	/**
	   * Handler for getting POST events from Comspace senders and forwarding them to the local registry
	   *
	   */
	  class HttpInvokableHandler extends AbstractHttpHandler {
		public void handle(String path, String params, HttpRequest req, HttpResponse resp) 
		  throws HttpException, IOException {
			// The whole request body is buffered in memory before parsing.
			Envelope input = toEnvelope(toBytes(req.getInputStream()), req.getContentType());
			// Set after parsing, so it overwrites any remote_ip part the sender included.
			input.setString(REMOTE_IP_HEADER, req.getRemoteAddr());
			String method = path.substring(path.lastIndexOf('/') + 1);
			// The proxy fills this header with its full URL, so a binding must use the same string
			// the sender resolved.
			String name = req.getField(OBJECT_NAME_HEADER);
			Invokable inv = registry.get(name);
			Envelope result = new Envelope();
			if (inv == null) {
				result.setString("error", UNBOUND_ERROR + name);
		    } else {
				try {
					result = inv.invoke(method, input);
				}
				catch (Throwable t) {
					// Any Throwable from the Invokable is reported in the result rather than
					// thrown to the server.
					result.setString("error", INVOCATION_ERROR + t);
				}
			}
			// toMultipartBytes fills this buffer as a side effect, so it must run before the
			// Content-Type header is built.
			StringBuffer boundary = new StringBuffer();
			RequestEntity entity = new ByteArrayRequestEntity(toMultipartBytes(result, boundary));
			resp.setContentType("multipart/form-data; boundary=" + boundary);
		    entity.writeRequest(resp.getOutputStream());
		    resp.getOutputStream().flush();
		  }
		}

		/**
		   * Proxy to a remote HTTP-bound object.
		   */
		  class HttpInvokableProxy implements InvokableProxy {
		    private String name;
		    /**
		     * One HttpClient per proxy, reused for every invoke.
		     */
		    private HttpClient client;

		    public HttpInvokableProxy(String name) {
		      this.name = name;
		      this.client = new HttpClient();
		    }

		    public Envelope invoke(String method, Envelope args) {
		      // The method is appended as a path segment, which the handler reads back as the text
		      // after the last slash.
		      PostMethod post  = new PostMethod(name + "/" + method);
		      post.addRequestHeader(OBJECT_NAME_HEADER, name);
		      
		      StringBuffer boundary = new StringBuffer();
		      post.setRequestEntity(new ByteArrayRequestEntity(
		    		  toMultipartBytes(args, boundary), "multipart/form-data; boundary=" + boundary));
		      try {
		        client.executeMethod(post);
		        String contentType=post.getResponseHeader("Content-Type").getValue();

		        return HttpComspace.toEnvelope(post.getResponseBody(), contentType);
		      } catch (IOException e) {
		        // Network failures come back as an Envelope with an error property, not as an
		        // exception.
		        Envelope result = new Envelope();
		        result.setString("error", CONNECTION_ERROR + name);
		        return result;
		      }
		      finally {
		        // Runs on both the success and the failure path, so the connection is handed back
		        // to the client.
		        post.releaseConnection();
		      }
		    }

			public void close() throws IOException {
				// nothing to do
			}
		  }

		  // convert request to Envelope
		  private static Envelope toEnvelope(final byte[] bytes, final String contentType) {
		   	  // Wraps the bytes in a RequestContext of unknown length so commons-fileupload can
		   	  // parse them; each part becomes a property named after its form field.
		   	  FileItemFactory factory = new DiskFileItemFactory();
		   	  ServletFileUpload upload = new ServletFileUpload(factory);
		   	  Envelope result = new Envelope();
		  	  try {
		  		  List<FileItem> items = upload.parseRequest(new RequestContext() {
		  			  public String getCharacterEncoding() { return null; }
		  			  public int getContentLength() { return -1; }
		  			  public String getContentType() { return contentType; }
		  			  public InputStream getInputStream() throws IOException {
		  				  return new ByteArrayInputStream(bytes);
		  			  }
		  		  });
		  		  for (FileItem item : items) {
		  			 // If a field name repeats, only its last part is kept.
		  			 result.setBytes(item.getFieldName(), item.get());
		  		  }		
		  	  }
		  	  catch (FileUploadException e) {
		  		  // A parse failure gives an Envelope with the error property and any parts are
		  		  // dropped.
		  		  result.setString("error", e.getLocalizedMessage());
		  	  }
		  	  return result;
		  }
		  
		  private static byte[] toBytes(InputStream in) throws IOException {
			  ByteArrayOutputStream os = new ByteArrayOutputStream();
			  // Copies in 1 KB chunks until read returns -1 at end of stream.
			  byte[] b = new byte[1024];
			  int count = 0;
			  while ((count = in.read(b)) != -1) {
				  os.write(b, 0, count);
			  }
			  return os.toByteArray();
		  }

		  // convert Envelope to multipart content
		  private static byte[] toMultipartBytes(Envelope env, StringBuffer boundary) {
			  ByteArrayOutputStream out = new ByteArrayOutputStream();		
			  try {
				  // Each property becomes one octet-stream part named by its key, so values travel
				  // as raw bytes.
				  MultiPartResponse response = new MultiPartResponse(out);
				  for (String name : env.keys()) {
					  response.startPart("application/octet-stream", 
							  new String[] {"Content-Disposition: form-data; name=\"" + name + "\""});
					  response.getOut().write(env.getBytes(name));
				  }
				  response.close();
				  // The boundary is passed back through the caller's buffer because the caller
				  // needs it for the Content-Type header.
				  boundary.append(response.getBoundary());
				  return out.toByteArray();
			  }
			  catch (IOException e) {
				  throw new Error(e);
			  }
		  }
}
