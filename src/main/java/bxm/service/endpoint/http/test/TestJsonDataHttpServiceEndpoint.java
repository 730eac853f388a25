/*
 * Serves JSON requests whose body holds a header object followed by a data object, and runs the
 * operation named in the header. init takes the container from the servlet context and loads the
 * header and trace classes it names. service parses the body with resolveJsonRequest, runs it
 * through ServiceExecutor and writes the header plus result with resolveJsonResponse. When image
 * logging is on, it copies raw request and response bytes for tracing. A failure still gets a
 * response carrying an error result code and the best header available; ThreadDeath is thrown
 * again with no body written.
 */
package bxm.service.endpoint.http.test;

import bxm.app.Application;
import bxm.common.util.ClassUtils;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.container.ApplicationContainer;
import bxm.container.ServiceExecutor;
import bxm.request.CannotCreateImageLoggingException;
import bxm.request.ContextHeader;
import bxm.request.DefaultSystemHeader;
import bxm.request.EndpointResult;
import bxm.request.InvalidRequestMessageException;
import bxm.request.RequestTrace;
import bxm.request.ResolvedRequest;
import bxm.request.ResolvedResponse;
import bxm.service.Service;
import bxm.service.ServiceOperation;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * test http json endpoint
 * 
 */
public class TestJsonDataHttpServiceEndpoint extends HttpServlet {
	
	private static final long serialVersionUID = -5946665822865275780L;
	
	private Logger logger = LoggerFactory.getLogger(TestJsonDataHttpServiceEndpoint.class);
	/**
	 * Set in init from the servlet context attribute "framework-instance"; service dereferences it
	 * on every request, so init must have found it.
	 */
	private ApplicationContainer container;
	/**
	 * Loaded by name from the container configuration; used both to deserialize the request header
	 * and to build a blank header for error responses.
	 */
	private Class<?> headerClass;
	private Class<?> requestTraceClass;
	/**
	 * One instance, created in init, is shared by all requests this servlet handles.
	 */
	private RequestTrace requestTrace;
	/**
	 * Supplies the JSON parser and generator factory and serializes headers; request and response
	 * data use the per-application mapper instead.
	 */
	private ObjectMapper containerMapper;

	/**
	 * init container and class
	 */
	@Override
	public void init() throws ServletException {
		super.init();		
		
		container = (ApplicationContainer)getServletContext().getAttribute("framework-instance");
		try {
			headerClass = Thread.currentThread().getContextClassLoader().loadClass(container.getRequestHeaderClassName());
			requestTraceClass = Thread.currentThread().getContextClassLoader().loadClass(container.getRequestTraceClassName());
			// newInstance needs a public no-argument constructor on the configured trace class.
			requestTrace = (RequestTrace)requestTraceClass.newInstance();
			containerMapper = new ObjectMapper();
			containerMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
		}catch(Throwable e){
			// Any failure is logged but not thrown, so init completes and the fields after the
			// failing step stay null.
			getServletContext().log(
				"framework instance preparation is failed.", e);
			logger.warn("framework instance preparation is failed.", e);
		}
		
		if(container == null) {
			getServletContext().log(
					"framework instance preparation is failed.");
				logger.warn("framework instance preparation is failed.");
		}
	}
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		//create session
		request.getSession(true);
		
		// Serves both as the request time stored on the request and as the start for the elapsed
		// time set in finally.
		long now = System.currentTimeMillis();
		ResolvedResponse resolvedResponse = null;
		ResolvedRequest resolvedRequest = null;
		Object result = null;
		
		boolean skipResponse = false;
		Throwable error = null;
		
		// Allocated only when image logging is on; each access below checks the same flag first.
		final ByteArrayOutputStream requestImageBuffer = (container.isImageLogging()) ? new ByteArrayOutputStream() : null;
		try{
			InputStream rawStream = request.getInputStream();
			// Only read() is overridden; the inherited bulk read calls read() byte by byte, so
			// every byte the parser consumes is copied into the buffer.
			final  InputStream targetStream = (!container.isImageLogging()) ? rawStream :
				new InputStream(){
					@Override
					public int read() throws IOException {
						int _byte = rawStream.read();
						if(_byte > -1) requestImageBuffer.write(_byte);
						return _byte;
					}
				};
				
			resolvedRequest = resolveJsonRequest(targetStream, request.getRemoteAddr());		
			logger.debug("resolvedRequest {}", resolvedRequest);
			// Locale and container names are filled in after parsing because the header object
			// only exists once the body is read.
			resolvedRequest.header.setLocale(request.getLocale());
			resolvedRequest.nodeName = container.getNodeName();
			resolvedRequest.containerName = container.getContainerName();
			resolvedRequest.contextName = container.getContextName();
			resolvedRequest.requestTime = now;
						
			//image logging
			if(container.isImageLogging() && requestTrace != null &&
					!requestTrace.traceLargeRequestMessage(container.getDataSoruce(), resolvedRequest,
							requestImageBuffer.toByteArray())){		
				// A failed trace stops the request before the service runs; the exception goes to
				// the catch block and yields an error response.
				throw new CannotCreateImageLoggingException("Invalid request");
			}
			
			//do execute
			result = ServiceExecutor.execute(container, resolvedRequest);

			// A success response reuses the request header and message type.
			resolvedResponse = new ResolvedResponse(resolvedRequest.header, result, 
					EndpointResult.RETURN_OK, resolvedRequest.messageType);	
			
		}catch(Throwable th){			
			logger.error("service for request [{}] is failed.", new Object[]{request, th});
			error = th;
			
			//try to create response header
			ContextHeader header = (resolvedRequest != null && resolvedRequest.header != null) ?
					//assign request if available
					resolvedRequest.header : null;
			// Header choice falls back in three steps: the parsed request header, then a new
			// instance of the configured class, then DefaultSystemHeader. For example, a body
			// starting with "[" fails before any header is read, so resolvedRequest is null and a
			// fresh header is used.
			try {				
				if(header == null){
					//create new instance
					header = (ContextHeader)headerClass.newInstance();
				}			
			}catch(Throwable de){ 
				
			}
			if(header == null){
				//try default instance
				header = new DefaultSystemHeader();
			}
						
			// Unchecked throwables map to a platform error; checked exceptions map to a service
			// error.
			if(th instanceof RuntimeException || th instanceof Error){
				resolvedResponse = new ResolvedResponse(header, result,
					EndpointResult.RETURN_PLATFORM_ERROR, th, RequestTrace.MessageType.CHAR);
			}else{
				resolvedResponse = new ResolvedResponse(header, result,
					EndpointResult.RETURN_SERVICE_ERROR, th, RequestTrace.MessageType.CHAR);
			}
			
			// Set here because the request may never have been resolved, so these values cannot
			// come from it.
			resolvedResponse.nodeName = container.getNodeName();
			resolvedResponse.containerName = container.getContainerName();
			resolvedResponse.contextName = container.getContextName();

			// finally still runs before this propagates; there skipResponse makes it throw again
			// without writing a body.
			if(th instanceof ThreadDeath){
				skipResponse = true;
				//re-throw serious throwable here.
				throw (ThreadDeath)th;
			}
			
		}finally{
			// Runs on success and on every caught failure; each of those paths has assigned
			// resolvedResponse.
			long elapsedTime = System.currentTimeMillis() - now;
			resolvedResponse.elapsedTime = elapsedTime;
			logger.debug("service for request [{}] is ended. [{}].", request, elapsedTime);

			final ByteArrayOutputStream responseImageBuffer = 
				(container.isImageLogging()) ? new ByteArrayOutputStream() : null;
			OutputStream rawStream = response.getOutputStream();
			// As with the input wrapper, only write(int) is overridden; inherited bulk writes call
			// it per byte, so the buffer mirrors everything sent.
			final OutputStream targetStream = (!container.isImageLogging()) ? rawStream : new OutputStream(){
				@Override
				public void write(int _byte) throws IOException {
					rawStream.write(_byte);
					responseImageBuffer.write(_byte);
				}
			};
				
			// skipResponse is set only on the ThreadDeath path, and in that case no response body
			// is written and the ThreadDeath is thrown again.
			if(skipResponse){
				throw (ThreadDeath)error;
			}
		
			try{
				// Tracing comes after this call because closing the generator inside it flushes
				// all output, so the buffer then holds the whole response.
				resolveJsonResponse(resolvedRequest, resolvedResponse, targetStream);
				
				//image logging
				if(container.isImageLogging() && requestTrace != null)
					requestTrace.traceResponseMessage(container.getDataSoruce(), resolvedRequest, resolvedResponse,
						responseImageBuffer.toByteArray());
					
		    }catch(Exception e){
		    	// The fallback response uses a fresh header and no data, and is written to the
		    	// same stream; a second failure is only logged.
		    	logger.error("build service response stream failed.", e);
		    	
		    	ContextHeader header = null;		
				try {				
					//override new instance
					header = (ContextHeader)headerClass.newInstance();						
				}catch(Throwable de){
					
				}
				
				if(header == null){
					//try default instance
					header = new DefaultSystemHeader();
				}
				
				resolvedResponse = new ResolvedResponse(header, null,
						EndpointResult.RETURN_PLATFORM_ERROR, RequestTrace.MessageType.CHAR);			
			
		    	try{
		    		resolveJsonResponse(resolvedRequest, resolvedResponse, targetStream);
		    		
		    		//image logging
		    		if(container.isImageLogging() && requestTrace != null)
		    			requestTrace.traceResponseMessage(container.getDataSoruce(), resolvedRequest, resolvedResponse,
		    				responseImageBuffer.toByteArray());
		    						    		
		    	}catch(Exception ne){
		    		logger.error("build service response stream failed.", ne);
		    	}
		    }
		}
	}
	
	/**
	 * resolve request -> get context, header, request data(json stream)
	 * 
	 * @param inStream request json stream
	 * @param remoteAddr client address
	 * @return resolved request
	 */
	private ResolvedRequest resolveJsonRequest(InputStream inStream, String remoteAddr) throws Exception {
		ContextHeader cheader = null;
		Application application = null;
		Service service = null;
		ServiceOperation operation = null;
		ClassLoader classLoader = null;
		Class<?> inputTypeClass = null;
		Object reqDataObj = null;
		ObjectMapper dataMapper = null;
		
		JsonParser parser = null;
		try {
			// The parser is made by containerMapper's factory, so the header is read with that
			// mapper as codec.
			parser = containerMapper.getFactory().createParser(inStream);
			//expect start object followed by header field name
			if(parser.nextToken() != JsonToken.START_OBJECT || parser.nextToken() != JsonToken.FIELD_NAME){
				throw new InvalidRequestMessageException("invalid request message. not started startobject");
			}
				
			boolean isHeaderRead = false;
			// Position, not field name, decides the role. The first object value met is read as
			// the header and each later one as data, so with several data objects the last one
			// wins.
			while(parser.nextToken() != null){					
				if(parser.getCurrentToken() == JsonToken.START_OBJECT){
					if(!isHeaderRead){
						//first deserialize header
						try{
							// readValueAs consumes the whole object subtree, so the loop resumes
							// after its closing brace.
							cheader = (ContextHeader)parser.readValueAs(headerClass);
						}catch(Throwable th){
							logger.debug(th.getMessage(), th);
							throw new InvalidRequestMessageException(th.getMessage(), th);
						}
						// A header without uuid text gets a generated GUID, so every resolved
						// request carries one.
						if(!StringUtils.hasText(cheader.getUuid())){
							cheader.setUuid(SystemUtils.generateGUID());
						}
						
						cheader.setRemoteAddr(remoteAddr);
						logger.debug("request header [{}].", cheader);
						
						// Application, service and operation are resolved in turn from the header;
						// the operation's input type is loaded through the application's class
						// loader.
						application = container.lookupApplication(cheader.getApplication(), remoteAddr);
						service = application.lookupService(cheader.getService());
						operation = service.lookupOperation(cheader.getOperation());							
						classLoader = application.getClassLoaderRef().getClassLoader();
						inputTypeClass = classLoader.loadClass(operation.getInputTypeName());							
						
						// The per-application mapper is created lazily and stored on the
						// application; resolveJsonResponse follows the same rule.
						dataMapper = (ObjectMapper)application.getObjectMapper();
						if(dataMapper == null){
							//create 
							dataMapper = new ObjectMapper();
							dataMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
							//save
							application.setObjectMapper(dataMapper);
						}

						isHeaderRead = true;
					}else{
						// The codec switches to the application mapper only for data, after the
						// header is read.
						parser.setCodec(dataMapper);
						try{
							reqDataObj = parser.readValueAs(inputTypeClass);
						}catch(Throwable th){
							logger.debug(th.getMessage(), th);
							throw new InvalidRequestMessageException(th.getMessage(), th);
						}
					}					
				}				
			}
			
			// Both parts are required; for example, a body holding only a header object is
			// rejected here.
			if(cheader == null || reqDataObj == null){
				throw new InvalidRequestMessageException("invalid request message. " 
						+ "insufficient header or request data");
			}
			
			return new ResolvedRequest(application, service, operation, 
					cheader, reqDataObj, RequestTrace.MessageType.CHAR);			
				
		}finally{
			if(parser != null){
				// Close errors are ignored so they cannot hide the result or the original
				// exception.
				try{parser.close();}catch(IOException ie){}
			}
		}
	}
	
	/**
	 * Writes one object: a "header" field, then a data field named by ClassUtils.getShortName of
	 * the data's class.
	 */
	private void resolveJsonResponse(ResolvedRequest request, ResolvedResponse response, 
			OutputStream outStream) throws Exception{
		
		logger.debug("response header [{}].", response.header);
		JsonGenerator generator = null;
		try {		
			generator = containerMapper.getFactory().createGenerator(outStream, JsonEncoding.UTF8);					
			
			generator.writeStartObject();
			//write header
			generator.writeObjectField("header", response.header);
			
			//write response data
			if(request != null && request.application != null && response.responseData != null){
				// Data is written only when the request was resolved and produced data; error
				// responses from failed parsing hold only the header.
				ObjectMapper dataMapper = (ObjectMapper)request.application.getObjectMapper();
				if(dataMapper == null){
					//create 
					dataMapper = new ObjectMapper();
					dataMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
					//save
					request.application.setObjectMapper(dataMapper);
				}
				
				logger.debug("response data [{}].", response.responseData);
				// The codec switches so the response data is serialized by the same application
				// mapper that read the request data.
				generator.setCodec(dataMapper);
				generator.writeObjectField(ClassUtils.getShortName(response.responseData.getClass()),
					response.responseData);
			}
			generator.writeEndObject();
			
		}finally{
			if(generator != null){
				// Closing the generator flushes buffered output to the stream, which both the
				// client and the image buffer depend on.
				try{generator.close();}catch(Exception ie){}
			}
		} 		
	}
}
