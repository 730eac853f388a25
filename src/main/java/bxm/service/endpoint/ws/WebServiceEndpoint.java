package bxm.service.endpoint.ws;

import bxm.app.Application;
import bxm.common.util.ClassUtils;
import bxm.common.util.HexDump;
import bxm.common.util.StringUtils;
import bxm.common.util.SystemUtils;
import bxm.container.ApplicationContainer;
import bxm.container.ServiceExecutor;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;
import bxm.omm.root.IOmmObject;
import bxm.request.CannotCreateImageLoggingException;
import bxm.request.ContextHeader;
import bxm.request.DefaultSystemHeader;
import bxm.request.EndpointResult;
import bxm.request.InvalidRequestMessageException;
import bxm.request.RequestTrace;
import bxm.request.ResolvedRequest;
import bxm.request.ResolvedResponse;
import bxm.request.StreamXMLFactory;
import bxm.request.support.IOmmFieldType;
import bxm.service.Service;
import bxm.service.ServiceOperation;

import java.beans.Introspector;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

import javanet.staxutils.IndentingXMLStreamWriter;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.stream.StreamSource;

import org.codehaus.stax2.XMLEventReader2;
import org.codehaus.stax2.XMLStreamWriter2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ws.server.endpoint.annotation.Endpoint;
import org.springframework.ws.server.endpoint.annotation.PayloadRoot;
import org.springframework.ws.server.endpoint.annotation.RequestPayload;
import org.springframework.ws.server.endpoint.annotation.ResponsePayload;

@Endpoint
public class WebServiceEndpoint {

	private Logger logger = LoggerFactory.getLogger (WebServiceEndpoint.class);
	
	private ApplicationContainer container;
	
	private Application application;
	
	/**
	 * Instantiated once per request as the header object, which is cast both to IOmmObject and to
	 * ContextHeader, so the loaded class must implement both.
	 */
	private Class<?> headerClass;
	
	/**
	 * Local name of the header element, used when reading the request and when writing the
	 * response.
	 */
	private String headerElementName;
	
	/**
	 * Takes effect only when requestTrace was also created; every image-logging check tests both.
	 */
	private boolean imageLogging;
	
	private RequestTrace requestTrace;
	
	public WebServiceEndpoint () {
	}
	
	/**
	 * Only the first call has any effect; later calls return at once. A class that fails to load
	 * or instantiate is only logged, and its field stays null.
	 */
	public void setApplicationContainer (ApplicationContainer container) {
		if (this.container != null) {
			return;
		}
		this.container = container;
		this.imageLogging = container.isImageLogging ();
		
		if (this.headerClass == null) {
			try {
				this.headerClass = Thread.currentThread ().getContextClassLoader ().loadClass (container.getRequestHeaderClassName ());
				// The default is the decapitalized short class name, so "RequestHeader" becomes
				// "requestHeader"; a non-blank @XmlRootElement name other than the JAXB marker
				// "##default" replaces it.
				this.headerElementName = Introspector.decapitalize (ClassUtils.getShortName (this.headerClass));
				
				XmlRootElement hElem = this.headerClass.getAnnotation (XmlRootElement.class);
				if (hElem != null && StringUtils.hasText (hElem.name ()) && !"##default".equals (hElem.name ())) {
					this.headerElementName = hElem.name ();
				}
			}
			catch (Throwable e) {
				logger.warn ("request headerClass impl instantiation is failed.", e);
			}
		}
		
		if (this.requestTrace == null) {
			try {
				// newInstance needs a public no-argument constructor on the configured trace
				// class.
				this.requestTrace = (RequestTrace)Thread.currentThread ().getContextClassLoader ().loadClass (container.getRequestTraceClassName ()).newInstance ();
			}
			catch (Throwable e) {
				logger.warn ("request trace impl instantiation is failed.", e);
			}
		}
	}
	
	public void setApplication (Application application) {
		this.application = application;
	}
	
    @PayloadRoot(namespace = "http://bxm.com", localPart = "Request")
    @ResponsePayload
    public StreamSource service(@RequestPayload final StreamSource source) throws Exception {
    	long now = System.currentTimeMillis ();
    	
    	ResolvedRequest resolvedRequest = null;
    	ResolvedResponse resolvedResponse = null;
    	Object result = null;
    	boolean skipResponse = false;
    	ByteArrayOutputStream simageBuffer = null;
    	byte[] sbuffer = null;
    	// Created only when image logging is active; the wrapping stream below copies every byte
    	// the parser consumes into this buffer.
    	final ByteArrayOutputStream rimageBuffer = (imageLogging && requestTrace != null ? new ByteArrayOutputStream () : null);
    	
        try {
    		InputStream rawStream = source.getInputStream ();
    		// Only the single-byte read is overridden; InputStream's bulk reads are built on it,
    		// so bulk reads are recorded as well.
    		final InputStream targetStream = (imageLogging && requestTrace != null ? new InputStream () {
    			
    			public int read ()
    				throws IOException
    			{
    				int c = rawStream.read ();
    				// End of stream (-1) is never recorded.
    				if (c > -1) {
    					rimageBuffer.write (c);
    				}
    				return c;
    			}
    			
    		} : rawStream);
    		
	        resolvedRequest = resolveXmlRequest (targetStream);
	        resolvedRequest.nodeName = container.getNodeName ();
	        resolvedRequest.containerName = container.getContainerName ();
	        resolvedRequest.contextName = container.getContextName ();
    		// The trace receives the bytes read up to this point; if traceRequestMessage returns
    		// false, the request is rejected before the service runs.
    		if (imageLogging && requestTrace != null && !requestTrace.traceRequestMessage (container.getDataSoruce (), resolvedRequest, 
    				rimageBuffer.toByteArray ())) {
    			throw new CannotCreateImageLoggingException ("Invalid request");
    		}
    		
    		result = ServiceExecutor.execute (container, resolvedRequest);
    		resolvedResponse = new ResolvedResponse (resolvedRequest.header, result, EndpointResult.RETURN_OK, resolvedRequest.messageType);
        }
        catch (Throwable th) {
        	logger.error ("service for request [{}] is failed.", source, th);
        	// The parsed header is reused so the error response echoes the request. If parsing did
        	// not get that far, a fresh headerClass instance is used, and DefaultSystemHeader if
        	// that fails too.
        	ContextHeader header = (resolvedRequest != null && resolvedRequest.header != null ? resolvedRequest.header : null);
        	try {
        		if (header == null) header = (ContextHeader) headerClass.newInstance ();
        	}
        	catch (Throwable de) {
        		// ignore this case 
        	}
        	if (header == null) header = new DefaultSystemHeader ();

        	// Unchecked throwables are reported as platform errors and checked exceptions as
        	// service errors. The message type falls back to CHAR when the request was never
        	// parsed.
        	if (th instanceof RuntimeException || th instanceof Error) {
        		resolvedResponse = new ResolvedResponse (header, result, EndpointResult.RETURN_PLATFORM_ERROR, th, 
        				(resolvedRequest != null ? resolvedRequest.messageType : RequestTrace.MessageType.CHAR));
        	}
        	else {
        		resolvedResponse = new ResolvedResponse (header, result, EndpointResult.RETURN_SERVICE_ERROR, th, 
        				(resolvedRequest != null ? resolvedRequest.messageType : RequestTrace.MessageType.CHAR));
        	}
	        resolvedResponse.nodeName = container.getNodeName ();
	        resolvedResponse.containerName = container.getContainerName ();
	        resolvedResponse.contextName = container.getContextName ();
	        
	        // For ThreadDeath, skipResponse stops the finally block from building a reply, and the
	        // throwable is rethrown so the thread can end.
	        if (th instanceof ThreadDeath) {
	        	skipResponse = true;
	        	throw  (ThreadDeath)th;
	        }
        }
        finally {
        	// Runs after both success and failure, writing whichever response was built above;
        	// elapsedTime counts from the start of service.
        	if (!skipResponse) {
		        long elapsedTime = System.currentTimeMillis () - now;
		        resolvedResponse.elapsedTime = elapsedTime;
		        
		        simageBuffer = new ByteArrayOutputStream ();
		        try {
		        	resolveXmlResponse (resolvedRequest, resolvedResponse, simageBuffer);
		        	sbuffer = simageBuffer.toByteArray ();
		        	logger.debug (" response encoding [{}]", "UTF8");
		        	logger.debug ("response message\n[{}]{}", 
		        			new String (sbuffer, "UTF8"),
		        			HexDump.dumpHexString (sbuffer)
		        	);

		        	if (imageLogging && requestTrace != null) {
		        		requestTrace.traceResponseMessage (container.getDataSoruce (), resolvedRequest, resolvedResponse, 
		        				sbuffer);
		        	}
		        }
		        catch (Exception e) {
		    		// If writing the response fails, reset drops the partial bytes and a
		    		// platform-error response without data is written instead; an exception from
		    		// this second attempt goes to the caller.
		    		logger.error ("build service response stream failed.", e);
		    		ContextHeader header = null;
		        	try {
		        		header = (ContextHeader) headerClass.newInstance ();
		        	}
		        	catch (Throwable de) {
		        		// ignore
		        	}
		        	if (header == null) header = new DefaultSystemHeader ();
		        	resolvedResponse = new ResolvedResponse (header, null, EndpointResult.RETURN_PLATFORM_ERROR, e,
		        			(resolvedRequest != null ? resolvedRequest.messageType : RequestTrace.MessageType.CHAR));
		        	simageBuffer.reset ();
		        	resolveXmlResponse (resolvedRequest, resolvedResponse, simageBuffer);
		        	sbuffer = simageBuffer.toByteArray ();
		        	if (imageLogging && requestTrace != null) {
		        		requestTrace.traceResponseMessage (container.getDataSoruce (), resolvedRequest, resolvedResponse, 
		        				sbuffer);
		        	}
		        }
        	}
        }
        
        // sbuffer holds the complete UTF-8 response document written in the finally block.
        return new StreamSource (new ByteArrayInputStream (sbuffer));
    }
    
    @SuppressWarnings("unchecked")
	private ResolvedRequest resolveXmlRequest (InputStream inStream) throws Exception {
    	final int INIT_STACK = -1;
    	final int HEADER_STACK = 1;
    	final int END_HEADER_STACK = 0;
    	final int BODY_STACK = 2;

    	int headerStack = INIT_STACK;
    	String localName = "";

    	IOmmObject header = null;
    	Object reqDataObj = null;

    	BufferedReader	inReader = null;

    	XMLEventReader2 reader = null;
    	XMLStreamWriter2 writer = null;

    	ByteArrayOutputStream bout = new ByteArrayOutputStream ();
    	BufferedWriter bwriter = new BufferedWriter (new OutputStreamWriter (bout));

    	ContextHeader cheader = null;
    	Service service = null;
    	ServiceOperation operation = null;
    	ClassLoader classLoader = null;
    	Class<?> inputTypeClass = null;

    	try {
    		header = (IOmmObject) headerClass.newInstance ();

    		inReader = new BufferedReader (new InputStreamReader (inStream, "UTF-8"));

    		reader = (XMLEventReader2)StreamXMLFactory.instance ().getInputFactory ().createXMLEventReader (inReader);
    		writer = (XMLStreamWriter2) StreamXMLFactory.instance ().getOutputFactory ().createXMLStreamWriter (bwriter);

    		XMLEvent event = null;
    		int eventType = 0;

    		while (reader.hasNextEvent ()) {
				if (reader.peek ().isEndDocument ()) {
					break;
				}

				if (headerStack != BODY_STACK) {
	    			event = reader.nextEvent ();
	    			eventType = event.getEventType ();
	
	    			switch (eventType) {
	    				case XMLEvent.START_DOCUMENT:
	    					break;
	
	    				case XMLEvent.CHARACTERS:
	    				case XMLEvent.CDATA:
	    					// localName is null right after an end element, so text between
	    					// elements, such as indentation, is skipped.
	    					if (localName == null)
	    						continue;
	
	    					String value = event.asCharacters ().getData ();
	    					if (!StringUtils.hasText (value))
	    						continue;
	
	    	    			if (headerStack != BODY_STACK) {
	    	    				header.set (localName, value);
	    	    			}
	
	    					break;
	
	    				case XMLEvent.START_ELEMENT:
	    					localName = event.asStartElement ().getName ().getLocalPart ();
	
							if (headerStack == INIT_STACK && headerElementName.equals (localName)) {
								headerStack = HEADER_STACK;
							}
	
	    					break;
	
	    				case XMLEvent.END_ELEMENT:
	    					localName = event.asEndElement ().getName ().getLocalPart ();
	
							if (headerStack == HEADER_STACK && headerElementName.equals (localName)) {
								headerStack = END_HEADER_STACK;
							}
							localName = null;
	    					break;
	    			}
	
					// END_HEADER lasts for a single event and becomes BODY at once, so the next
					// pass looks for the body element.
					if (headerStack == END_HEADER_STACK) {
						headerStack = BODY_STACK;
					}
				}
				else {
					// Whitespace and any other non-element events between the header and the body
					// are read and dropped.
					if (!reader.peek ().isStartElement ()) {
						event = reader.nextEvent ();
						continue;
					}
					
					cheader = (ContextHeader) header;
					// A request without a uuid gets a generated one, which the response header
					// then carries.
					if (!StringUtils.hasText (cheader.getUuid ())) cheader.setUuid (SystemUtils.generateGUID ());
            		logger.debug ("request header [{}]", cheader) ;
            		
	            	service = this.application.lookupService (cheader.getService ());
	            	operation = service.lookupOperation (cheader.getOperation ());
	
	        		classLoader = application.getClassLoaderRef ().getClassLoader ();
	        		inputTypeClass = classLoader.loadClass (operation.getInputTypeName ());
	        		
	        		IBxmMarshaller marshaller = null;
	        		// The JAXB marshaller is created once per application, set to fragment and
	        		// formatted output, and cached there; resolveXmlResponse reuses that same
	        		// instance to write the result.
	        		if ((marshaller = application.getMarshaller (BxmMarshallerFactory.Marshaller.JAXB)) == null) {
	        			marshaller = BxmMarshallerFactory.newInstance ().getMarshaller (BxmMarshallerFactory.Marshaller.JAXB);
	        			marshaller.setProperty ("jaxb.fragment", Boolean.TRUE);
	        			marshaller.setProperty ("jaxb.formatted.output", Boolean.TRUE);
	        			application.setMarshaller (BxmMarshallerFactory.Marshaller.JAXB, marshaller);
	        		}
	        		
	        		try {
		        		// The marshaller reads from the same event reader, starting at the body
		        		// element. Any failure here is reported as an invalid request message.
		        		reqDataObj = marshaller.unmarshal (inputTypeClass, reader);
	        		}
	        		catch (Throwable th) {
	        			throw new InvalidRequestMessageException (th.getMessage (), th);
	        		}
	        		break;
				}
    		}

			// Reached when the header element never appeared or never closed.
			if (headerStack != BODY_STACK) {
				throw new InvalidRequestMessageException ("unmatched tag in requested xml stream.");
			}
			
			return new ResolvedRequest (application, service, operation, cheader, 
					reqDataObj, RequestTrace.MessageType.CHAR);
		}
		finally {
			if (writer != null) try { writer.close (); } catch (Exception e) {}
			if (reader != null) try { reader.close (); } catch (Exception e) {}

			if (inReader != null) try { inReader.close (); } catch (IOException e) {}
		}
    }
    
    @SuppressWarnings("unchecked")
	private void resolveXmlResponse (ResolvedRequest request, ResolvedResponse response, OutputStream outStream) throws Exception {

    	logger.debug ("response header [{}]", response.header);
     	BufferedWriter bwriter = new BufferedWriter (new OutputStreamWriter (outStream, "UTF-8"));
		XMLStreamWriter writer = StreamXMLFactory.instance ().getOutputFactory ().createXMLStreamWriter (bwriter);
		writer = new IndentingXMLStreamWriter (writer);
		((IndentingXMLStreamWriter)writer).setIndent ("\t");
		
		// The root element is the operation name followed by "Response", so "getUser" gives
		// "getUserResponse"; a request that was not resolved gets "Response".
		String localName = (request != null ? request.serviceOperation.getOperationName () : "")+"Response";
		String namespaceUrl = "http://bxm.com/"+application.getApplicationName ()+"/"+(request != null ? request.service.getServiceName () : "");
		
		writer.writeStartElement (localName);
		writer.writeCharacters ("\n\t");
		writer.writeStartElement (headerElementName);
		writer.writeCharacters ("\n\t\t");
		Map<String, IOmmFieldType> headerProperties = application.getHeaderFieldProperties ();
		IOmmObject headerOmm = (IOmmObject) response.header;
		// Fields follow the iteration order of the application's header field map. A field is
		// written only if it holds non-blank text or a non-empty list, with one element per list
		// entry; other values are left out.
		for (IOmmFieldType field : headerProperties.values ()) {
			Object fieldValue = headerOmm.get (field.getName ());
			String stringValue = null;
			if (fieldValue instanceof String && StringUtils.hasText (stringValue = fieldValue.toString ())) {
				writer.writeStartElement (field.getName ());
				writer.writeCharacters (stringValue);
				writer.writeEndElement ();
				writer.writeCharacters ("\n\t\t");
			}
			else if (fieldValue instanceof List && ((List<?>)fieldValue).size () > 0) {
				for (Object element : (List<Object>)fieldValue) {
					stringValue = element.toString ();
					writer.writeStartElement (field.getName ());
					writer.writeCharacters (stringValue);
					writer.writeEndElement ();
					writer.writeCharacters ("\n\t\t");
				}
			}
		}
		writer.writeEndElement ();
		writer.writeCharacters ("\n\t");
		
		// Response data exists only after ServiceExecutor returned, and that needs a parsed
		// request, so request is non-null here.
		if (response.responseData != null) {
			IBxmMarshaller marshaller = request.application.getMarshaller (BxmMarshallerFactory.Marshaller.JAXB);
			marshaller.marshal (response.responseData, writer);
		}
		
		writer.writeCharacters ("\n");
		writer.writeEndElement ();
		
		// flush moves the buffered text into outStream without closing it; the caller reads the
		// buffer straight after this call.
		writer.flush ();
    }

}
