/*
 * Serves JMS messages whose bodies are fixed-length data. It reads the request bytes through an
 * InputStream wrapped around the BytesMessage and resolves them into a header and body. It stamps
 * the container's names and the start time, runs the service through ServiceExecutor, and writes
 * the result or an error reply into the reply message. When the container has image logging on,
 * the raw request and response bytes are also copied into buffers and passed to the RequestTrace.
 * setApplicationContainer must be called before any message arrives, since service reads the
 * container on every path.
 */
package bxm.service.endpoint.jms;

import bxm.common.util.StringUtils;
import bxm.container.ApplicationContainer;
import bxm.container.ServiceExecutor;
import bxm.inf.jms.JmsServiceEndpoint;
import bxm.request.CannotCreateImageLoggingException;
import bxm.request.ContextHeader;
import bxm.request.DefaultSystemHeader;
import bxm.request.EndpointResult;
import bxm.request.FixedLengthDataRequestResolver;
import bxm.request.FixedLengthDataResponseResolver;
import bxm.request.InvalidRequestMessageException;
import bxm.request.RequestTrace;
import bxm.request.ResolvedRequest;
import bxm.request.ResolvedResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageEOFException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcurrentJmsServiceEndpoint extends JmsServiceEndpoint {

	private Logger logger = LoggerFactory.getLogger(ConcurrentJmsServiceEndpoint.class);
	private ApplicationContainer container;
	/**
	 * Used to parse each request and to build a blank header for error replies; when it cannot be
	 * instantiated, DefaultSystemHeader is used instead.
	 */
	private Class<?> headerClass;
	private RequestTrace requestTrace;
	/**
	 * One encoding serves both reading the request and writing the reply.
	 */
	private String encoding = "UTF-8";
	private FixedLengthDataRequestResolver requestResolver = new FixedLengthDataRequestResolver();
	private FixedLengthDataResponseResolver responseResolver = new FixedLengthDataResponseResolver();
	
	public void setApplicationContainer(ApplicationContainer container){
		this.container = container;
		// Dereferences container, so it must not be null; this is also the only place the response
		// resolver gets its header field properties.
		responseResolver.setHeaderFieldProperties(container.getHeaderFieldProperties());
	}
	
	public void setEncoding(String encoding){
		this.encoding = encoding;
	}
	
	public void setHeaderClass(Class<? extends ContextHeader> headerClass) {
		this.headerClass = headerClass;
	}
	
	public void setRequestTraceClass(Class<? extends RequestTrace> requestTraceClass) {
		try {
			// On failure requestTrace stays null, and both image-tracing steps in service are
			// skipped.
			requestTrace = requestTraceClass.newInstance();
		} catch (Exception e) {
			logger.warn("Request trace impl has not prepared.",e);
		}
	}

	@Override
	public void onMessageNoReply(Message request) {
		service(request,null);
	}

	@Override
	public void onMessageReply(Message request, Message response) {
		service(request,response);
	}
	
	
	private void service(Message request,Message response){

		final long now = System.currentTimeMillis();
		ResolvedRequest resolvedRequest = null;
		ResolvedResponse resolvedResponse = null;
		Object result = null;
		// A null reply message means one-way delivery, so nothing is written back.
		boolean skipResponse = response == null;
		try {

			if(!(request instanceof BytesMessage)){
				throw new InvalidRequestMessageException("current message is not BytesMessage.");
			}
			
			String remoteAddr = request.getStringProperty(REMOTE_ADDR_PROPERTYNAME);
			if(!StringUtils.hasText(remoteAddr)){
				throw new InvalidRequestMessageException("current message has not REMOTE_ADDR_PROPERY.");
			}
			
			final BytesMessage reqMessage = (BytesMessage)request;
			
			// Only allocated when image logging is on; both stream variants below depend on this
			// choice.
			final ByteArrayOutputStream rimageBuffer = container.isImageLogging()?new ByteArrayOutputStream():null;
			
			InputStream targetStream = !container.isImageLogging()?new InputStream(){
				@Override
				public int read() throws IOException {
					try {
						// Masking turns the signed byte into 0..255 so that only end-of-message
						// yields -1; for example byte 0xFF reads as 255, not -1.
						return reqMessage.readByte() & 0xFF;
					} catch (MessageEOFException e) {
						return -1;
					} catch (JMSException e) {
						throw new IOException(e);
					}
				}
			}:new InputStream(){
				@Override
				public int read() throws IOException {
					try {
						// Same read as above, but each byte is also copied into the image buffer
						// for the request trace.
						int c = reqMessage.readByte() & 0xFF;
						rimageBuffer.write(c);
						return c;
					} catch (MessageEOFException e) {
						return -1;
					} catch (JMSException e) {
						throw new IOException(e);
					}
				}
			};
			
			logger.debug("using config encoding [{}].",encoding);

			resolvedRequest = requestResolver.resolveFldRequest(headerClass, targetStream, 
					encoding, container, remoteAddr);
			
			/* if header not set locale */
			if(resolvedRequest.header.getLocale() == null){
				resolvedRequest.header.setLocale(Locale.getDefault());
			}

			resolvedRequest.nodeName = container.getNodeName();
			resolvedRequest.containerName = container.getContainerName();
			resolvedRequest.contextName = container.getContextName();

			resolvedRequest.requestTime = now;
			
			/*  if open image logging,to trace large request message */
			if(container.isImageLogging() && requestTrace != null){
				
				// A false result aborts the request with CannotCreateImageLoggingException, which
				// the catch below turns into an error reply.
				if(!requestTrace.traceLargeRequestMessage(container.getDataSoruce(), 
						resolvedRequest, rimageBuffer.toByteArray())){
					throw new CannotCreateImageLoggingException("invalid request");
				}
			}

			/* execute and get service result */
			result = ServiceExecutor.execute(container, resolvedRequest);
			
			resolvedResponse = new ResolvedResponse(resolvedRequest.header, result,
					EndpointResult.RETURN_OK, resolvedRequest.messageType);
			
			
		} catch (Throwable th) {

			logger.error("service for request [{}] is failed.",request,th);
			
			/* build exception resolved response */

			ContextHeader header = null;
			// Reusing the parsed header lets the error reply answer with the request's own header
			// when parsing got that far.
			if(resolvedRequest!=null && resolvedRequest.header != null){
				header = resolvedRequest.header;
			}
			
			try {
				if(header == null){
					// If headerClass is null or cannot be instantiated, the exception is swallowed
					// and the DefaultSystemHeader fallback below is used.
					header = (ContextHeader) headerClass.newInstance();
				}
			}catch(Throwable de){}
			if(header == null){
				header = new DefaultSystemHeader();
			}
			
			// Unchecked exceptions and errors are reported as platform errors and checked ones as
			// service errors. FLD is the message type when the request was never resolved.
			if(th instanceof RuntimeException || th instanceof Error){
				resolvedResponse = new ResolvedResponse(header, result,
						EndpointResult.RETURN_PLATFORM_ERROR,th,
						resolvedRequest!=null?resolvedRequest.messageType:RequestTrace.MessageType.FLD);
			}else{
				resolvedResponse = new ResolvedResponse(header, result,
						EndpointResult.RETURN_SERVICE_ERROR,th,
						resolvedRequest!=null?resolvedRequest.messageType:RequestTrace.MessageType.FLD);
			}

			resolvedResponse.nodeName = container.getNodeName();
			resolvedResponse.containerName = container.getContainerName();
			resolvedResponse.contextName = container.getContextName();

			// ThreadDeath is rethrown so the thread can stop. Setting skipResponse first means the
			// finally block writes no reply.
			if(th instanceof ThreadDeath){
				skipResponse = true;
				throw (ThreadDeath)th;
			}
			
		}finally{

			// Runs on both the success and error paths; the elapsed time is stored on the response
			// before it is written.
			final long elapsedTime = resolvedResponse.elapsedTime = System.currentTimeMillis() - now;
			logger.debug("service for request [{}] is ended. [{}]",request,elapsedTime);
			

			final ByteArrayOutputStream simageBuffer = container.isImageLogging()?new ByteArrayOutputStream():null;
			// Null when no reply is expected; the streams below are only written when skipResponse
			// is false.
			final BytesMessage resMessage = (BytesMessage)response;
			
			OutputStream targetStream = !container.isImageLogging()?new OutputStream(){
				@Override
				public void write(int b) throws IOException {
					try {
						// The cast keeps the low eight bits of b, matching OutputStream's
						// contract.
						resMessage.writeByte((byte)b);
					} catch (JMSException e) {
						throw new IOException(e);
					}
				}
			}:new OutputStream(){
				@Override
				public void write(int b) throws IOException {
					try {
						resMessage.writeByte((byte)b);
						simageBuffer.write(b);
					} catch (JMSException e) {
						throw new IOException(e);
					}
				}
			};

			/* write response to message */

			if(!skipResponse){

				try {

					// Encodes header and result as fixed-length data straight into the reply
					// message.
					responseResolver.resolveFldResponse(resolvedRequest, resolvedResponse, targetStream, encoding);
					
					/*  if open image logging,to trace large response message */
					if(container.isImageLogging() && requestTrace != null){
						requestTrace.traceLargeResponseMessage(container.getDataSoruce(), resolvedRequest, resolvedResponse, simageBuffer.toByteArray());
					}

					// Closing the stream does not send the message; it only ends this writer.
					targetStream.flush();
					targetStream.close();

				}catch(Exception e0){

					logger.error("build service response stream failed.",e0);

					/* build exception resolved response */

					ContextHeader eHeader = null;
					try{
						// The fallback reply uses a fresh header, not the request's, and carries a
						// null result with a platform error.
						eHeader = (ContextHeader) headerClass.newInstance();
					}catch(Throwable de){}
					if(eHeader == null){
						eHeader = new DefaultSystemHeader();
					}

					resolvedResponse = new ResolvedResponse(eHeader, null,
							EndpointResult.RETURN_PLATFORM_ERROR,e0,
							resolvedRequest!=null?resolvedRequest.messageType:RequestTrace.MessageType.FLD);


					try{
						// The error reply replaces what the failed one wrote.
						resMessage.clearBody();
						// Resetting keeps the traced bytes in step with the rewritten body.
						if(simageBuffer != null) simageBuffer.reset();
						responseResolver.resolveFldResponse(resolvedRequest, resolvedResponse, targetStream, encoding);
						
						/*  if open image logging,to trace large response message */
						if(container.isImageLogging() && requestTrace != null){
							requestTrace.traceLargeResponseMessage(container.getDataSoruce(), resolvedRequest, resolvedResponse, simageBuffer.toByteArray());
						}

						targetStream.flush();
						targetStream.close();

					}catch(Exception e1){

						// A second failure is only logged, so the reply holds whatever the error
						// encoding managed to write.
						logger.error("build service response stream failed.",e1);

					}

				}

			}else{
				// Nothing was written, so the stream is just closed and any close failure is
				// ignored.
				try{targetStream.close();}catch(Exception e){}
			}


		}


	}
	
	

}
