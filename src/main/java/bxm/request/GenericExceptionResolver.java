/*
 * Turns any Throwable caught during a request into one resolved error message on the
 * ContextHeader. resolveExceptionMessages first gives the thrown object, and then for unchecked
 * throwables its deepest cause, to resolveDefinedMessage, which handles exceptions that already
 * carry a message code. Other failures are mapped by type to fixed system message codes through
 * SystemMessageResolver and wrapped in SimpleErrorMessage. Each path offers the message to
 * header.addMessage; when that returns false, the code and first basic and detail texts are
 * written onto the header directly. getRootCause supplies the cause chain walk.
 */
package bxm.request;

import bxm.app.ResolvedMessageException;
import bxm.app.ResolvedMessageRuntimeException;
import bxm.common.util.StringUtils;
import bxm.instance.SystemMessageSupport;
import bxm.instance.message.Message;
import bxm.instance.message.SimpleErrorMessage;
import bxm.instance.message.SimpleMessage;
import bxm.instance.message.SystemMessageResolver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericExceptionResolver implements ExceptionResolver {
	
    private static Logger logger = LoggerFactory.getLogger(GenericExceptionResolver.class);

    private static String LINE_SEPARATOR = System.getProperty("line.separator");
    
    /**
     * Matched only at the start of an IllegalArgumentException message; whatever follows it is
     * taken as the missing query id.
     */
    public static final String EC_NO_SUCH_QUERY_ID_ERROR_MSG_PREFIX = "Mapped Statements collection does not contain value for";
    
    /**
     * Any Throwable raised while resolving is caught and logged at the end, so this method never
     * throws; in that case errorMessageProcessed is not set.
     */
    public void resolveExceptionMessages(ContextHeader header, Throwable th){
    	try{
	        // The stack trace is rendered up front so the defined-message paths can store it as
	        // the header's trace message.
	        StringWriter swriter = new StringWriter();
	        PrintWriter writer = new PrintWriter(swriter, true);
	        th.printStackTrace(writer);
	        
	        Message resolvedMessage = null;
	        
	        logger.debug("th : {}", th.getClass());
	        // The thrown object itself is checked before any cause, so a code it carries takes
	        // precedence over one deeper in the chain.
	        if(resolveDefinedMessage(header, th)){
	            header.setTraceMessage(swriter.toString());
	            header.setErrorMessageProcessed(true);
	            return;
	        }
	        
	        // Only unchecked throwables get root-cause analysis; checked ones fall straight to the
	        // generic BXME39999 branch below.
	        if(th instanceof RuntimeException || th instanceof Error){

	            Throwable rootCause = getRootCause(th);
	            // getRootCause returns null when th has no cause; every instanceof test on null is
	            // false, so this call and the type checks below simply fail over.
	            if(resolveDefinedMessage(header, rootCause)){
	                header.setTraceMessage(swriter.toString());
	                header.setErrorMessageProcessed(true);
	                return;
	            }
	            
	            if(rootCause != null){
	                logger.debug("RootCause : {}", rootCause.getClass());
	            }
	            // SQLException is checked, so it can only arrive here as the root cause of an
	            // unchecked wrapper; its vendor error code becomes the basic argument and its text
	            // the detail argument.
	            if(rootCause instanceof SQLException){
	                resolvedMessage = 
	                    SystemMessageResolver.resolveMessage("BXME30012", 
	                                                         new Object[]{((SQLException)rootCause).getErrorCode()}, 
	                                                         new Object[]{((SQLException)rootCause).getMessage()}, header.getLocale());
	                resolvedMessage = new SimpleErrorMessage(resolvedMessage, rootCause);
	                if(!header.addMessage(resolvedMessage)){
		                header.setMessageCode(resolvedMessage.getCode());
		        		header.setFirstMessage(resolvedMessage.getBasicMessage());
		        		header.setFirstDetailMessage(resolvedMessage.getDetailMessage());
	                }
	            }else if(th instanceof NoSuchMethodError){
	                String errorMethod = th.getMessage();
	                resolvedMessage = 
	                    SystemMessageResolver.resolveMessage("BXME30015", 
	                                                         new Object[]{}, 
	                                                         new Object[]{errorMethod}, header.getLocale());
	                resolvedMessage = new SimpleErrorMessage(resolvedMessage, th);
	                if(!header.addMessage(resolvedMessage)){
		                header.setMessageCode(resolvedMessage.getCode());
		        		header.setFirstMessage(resolvedMessage.getBasicMessage());
		        		header.setFirstDetailMessage(resolvedMessage.getDetailMessage());
	                }
	            }else if(th instanceof IllegalArgumentException && 
	                    StringUtils.hasLength(th.getMessage()) && 
	                    th.getMessage().startsWith(EC_NO_SUCH_QUERY_ID_ERROR_MSG_PREFIX)){
	                int prefixLen = EC_NO_SUCH_QUERY_ID_ERROR_MSG_PREFIX.length();
	                // For the message "Mapped Statements collection does not contain value for
	                // abc.select" this yields " abc.select", leading space included.
	                String errorQueryId = th.getMessage().substring(prefixLen);
	                logger.debug("IllegalArgumentException's Query ID : {}", errorQueryId);
	                String erroCode = "BXME30016";
	                resolvedMessage = 
	                    SystemMessageResolver.resolveMessage(erroCode, 
	                                                         new Object[]{errorQueryId}, 
	                                                         new Object[]{th.getMessage()}, header.getLocale());
	                resolvedMessage = new SimpleErrorMessage(resolvedMessage, th);
	                if(!header.addMessage(resolvedMessage)){
	                    header.setMessageCode(resolvedMessage.getCode());
		        		header.setFirstMessage(resolvedMessage.getBasicMessage());
		        		header.setFirstDetailMessage(resolvedMessage.getDetailMessage());
	                }
	            }else if(rootCause instanceof ClassNotFoundException){
	                String erroCode = "BXME30018";
	                // The detail text comes from the root cause, but the error message built below
	                // is attached to th itself.
	                String detailMessage = rootCause.toString();
	                resolvedMessage = 
	                    SystemMessageResolver.resolveMessage(erroCode, 
	                                                         new Object[]{}, 
	                                                         new Object[]{detailMessage}, header.getLocale());
	                resolvedMessage = new SimpleErrorMessage(resolvedMessage, th);
	                if(!header.addMessage(resolvedMessage)){
	                    header.setMessageCode(resolvedMessage.getCode());
		        		header.setFirstMessage(resolvedMessage.getBasicMessage());
		        		header.setFirstDetailMessage(resolvedMessage.getDetailMessage());
	                }
	            }else{
	                // A blank or null message is replaced by a single space as the detail
	                // argument.
	                resolvedMessage = 
	                    SystemMessageResolver.resolveMessage("BXME39999", 
	                                                         new Object[]{}, 
	                                                         new Object[]{StringUtils.hasText(th.getMessage()) ? th.getMessage() : " "}, 
	                                                         header.getLocale());
	                // The deepest cause is attached when one exists, otherwise th itself.
	                resolvedMessage = new SimpleErrorMessage(resolvedMessage, (rootCause != null ? rootCause : th));
	                if(!header.addMessage(resolvedMessage)){
	                    header.setMessageCode("BXME39999");
		        		header.setFirstMessage(resolvedMessage.getBasicMessage());
		        		header.setFirstDetailMessage(resolvedMessage.getDetailMessage());
	                }
	            }
	        }else{
	        	resolvedMessage = 
	                SystemMessageResolver.resolveMessage("BXME39999", 
	                                                     new Object[]{}, 
	                                                     new Object[]{StringUtils.hasText(th.getMessage()) ? th.getMessage() : " "}, 
	                                                     header.getLocale());
	        	resolvedMessage = new SimpleErrorMessage(resolvedMessage, th);
	        	if(!header.addMessage(resolvedMessage)){
		        	header.setMessageCode("BXME39999");
		        	header.setFirstMessage(resolvedMessage.getBasicMessage());
		        	header.setFirstDetailMessage(resolvedMessage.getDetailMessage());
	        	}
	        }
	        header.setErrorMessageProcessed(true);
    	}catch (Throwable t) {
    		logger.error(t.getMessage(), t);
    	}
    }
    
    /**
     * Returns true when th carries its own message code, after recording it on the header; null or
     * any other type returns false. Branch order matters: a type that is both a
     * ResolvedMessageException and a SystemMessageSupport takes the first branch.
     */
    protected boolean resolveDefinedMessage(ContextHeader header, Throwable th){
        if(th instanceof ResolvedMessageException){
            ResolvedMessageException re = (ResolvedMessageException)th;
            Message resolvedMessage = re.getResolvedMessage();
            // With no carried message, one is built that uses the message code for every text
            // field, so the header still gets a code-based text.
            if(resolvedMessage == null){
            	resolvedMessage = new SimpleErrorMessage(new SimpleMessage(re.getMessageCode(), header.getLocale(), re.getMessageCode(), re.getMessageCode()), th);
            }
        	if(!header.addMessage(resolvedMessage)){
	            header.setMessageCode(re.getMessageCode());
	    		header.setFirstMessage(resolvedMessage.getBasicMessage());
	    		header.setFirstDetailMessage(resolvedMessage.getDetailMessage());
        	}
            return true;
        }else if(th instanceof ResolvedMessageRuntimeException){
            ResolvedMessageRuntimeException re = (ResolvedMessageRuntimeException)th;
            Message resolvedMessage = re.getResolvedMessage();
            if(resolvedMessage == null){
            	resolvedMessage = new SimpleErrorMessage(new SimpleMessage(re.getMessageCode(), header.getLocale(), re.getMessageCode(), re.getMessageCode()), th);
            }
        	if(!header.addMessage(resolvedMessage)){
        		header.setMessageCode(re.getMessageCode());
	    		header.setFirstMessage(resolvedMessage.getBasicMessage());
	    		header.setFirstDetailMessage(resolvedMessage.getDetailMessage());
        	}
            return true;
        }else if(th instanceof SystemMessageSupport){
            // Codes from SystemMessageSupport are resolved freshly against the header locale,
            // using the exception's own basic and detail arguments.
            SystemMessageSupport sme = (SystemMessageSupport)th;
	        Message resolvedMessage = SystemMessageResolver.resolveMessage(sme.getMessageCode(), 
	                                                                  sme.getBasicArguments(), 
	                                                                  sme.getDetailArguments(), header.getLocale());
            resolvedMessage = new SimpleErrorMessage(resolvedMessage, th);
        	if(!header.addMessage(resolvedMessage)){
    			header.setMessageCode(sme.getMessageCode());
	    		header.setFirstMessage(resolvedMessage.getBasicMessage());
	    		header.setFirstDetailMessage(resolvedMessage.getDetailMessage());
	    	}
            return true;
        }
        return false;
    }

    // Returns the deepest cause in the chain, or null if th has no cause.
    protected Throwable getRootCause(Throwable th){
        Throwable rootCause = null;
        Throwable cause = th.getCause();
        // The second test stops the walk if a cause returns itself.
        while (cause != null && cause != rootCause) {
            rootCause = cause;
            cause = cause.getCause();
        }
        return rootCause;
    }
    
    /**
     * Keeps only the text before the first semicolon: "a; nested b" gives "a" and ";x" gives "".
     * split never returns null or an empty array for this input, and a null argument throws
     * NullPointerException.
     */
    protected String stripNestedExceptionMessage(String exceptionMessage){
        String result = "";
        String[] exceptionMessages = exceptionMessage.split(";");
        if(exceptionMessages != null && exceptionMessages.length > 0){
            result = exceptionMessages[0];
        }
        return result;
    }
}
