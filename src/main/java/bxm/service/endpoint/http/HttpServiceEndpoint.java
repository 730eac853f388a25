/*
 * Turns each HTTP request body into a resolved request, runs it through the application container,
 * and writes the encoded reply to the response stream. init finds the container in the servlet
 * context and builds, from the class names it gives, the header class, resolvers, optional
 * interceptor and trace object; service relies on that having worked. service can copy request and
 * response bytes into buffers for image logging, and it calls the interceptor's preProcess,
 * postProcess and afterCompletion around ServiceExecutor.execute. Unchecked failures become a
 * platform error reply and checked ones a service error reply. The reply is written in the finally
 * block unless the failure is a ThreadDeath, and a second platform-error reply is tried if the
 * first encoding fails.
 */
package bxm.service.endpoint.http;

import bxm.common.util.StringUtils;
import bxm.container.ApplicationContainer;
import bxm.container.ServiceExecutor;
import bxm.request.CannotCreateImageLoggingException;
import bxm.request.ContextHeader;
import bxm.request.DefaultSystemHeader;
import bxm.request.EndpointResult;
import bxm.request.RequestInterceptor;
import bxm.request.RequestResolver;
import bxm.request.RequestTrace;
import bxm.request.RequestTrace.MessageType;
import bxm.request.ResolvedRequest;
import bxm.request.ResolvedResponse;
import bxm.request.ResponseResolver;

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
 * http请求处理servlet
 * 
 */
public class HttpServiceEndpoint extends HttpServlet {
    private static final long serialVersionUID = 9197445803305296197L;
    private Logger logger = LoggerFactory.getLogger(HttpServiceEndpoint.class);
    /**
     * Set by init from the servlet context; service calls it on every request without checking for
     * null, so the context listener must have stored it first.
     */
    private ApplicationContainer container;
    /**
     * ContextHeader implementation passed to the request resolver; the error paths also
     * instantiate it to build a fallback reply header.
     */
    private Class<?> headerClass;
    private Class<?> requestResolverClass;
    private Class<?> responseResolverClass;
    private Class<?> requestInterceptorClass;
    private Class<?> requestTraceClass;
    /**
     * These instances are created once in init and shared by every request this servlet serves, so
     * they must tolerate concurrent calls.
     */
    private RequestResolver requestResolver;
    private ResponseResolver responseResolver;
    private RequestInterceptor requestInterceptor;
    private RequestTrace requestTrace;

    @Override
    public void init() throws ServletException {
        super.init();
        // 获取应用容器实例
        container = (ApplicationContainer) getServletContext()
                .getAttribute("framework-instance");
        // One try covers every load, so a failure at any step leaves that field and all later ones
        // null and is only logged; the servlet still starts. For example, if the response resolver
        // class cannot be loaded, requestTrace also stays null and tracing is silently skipped.
        try {
            // The context class loader resolves the configured names against the web application's
            // own classes.
            headerClass = Thread.currentThread().getContextClassLoader()
                    .loadClass(container.getRequestHeaderClassName());
            requestResolverClass = Thread.currentThread()
                    .getContextClassLoader()
                    .loadClass(container.getRequestResolverClassName());
            requestResolver = (RequestResolver) requestResolverClass
                    .newInstance();
            responseResolverClass = Thread.currentThread()
                    .getContextClassLoader()
                    .loadClass(container.getResponseResolverClassName());
            responseResolver = (ResponseResolver) responseResolverClass
                    .newInstance();
            // Header field properties must reach the response resolver before any request is
            // encoded.
            responseResolver.setHeaderFieldProperties(container
                    .getHeaderFieldProperties());
            // The interceptor is optional: with no class name it stays null, and service skips all
            // three interceptor calls.
            if (StringUtils.hasText(container.getRequestInterceptorClassName())) {
                requestInterceptorClass = Thread.currentThread()
                        .getContextClassLoader()
                        .loadClass(container.getRequestInterceptorClassName());
                requestInterceptor = (RequestInterceptor) requestInterceptorClass
                        .newInstance();
            }
            requestTraceClass = Thread.currentThread().getContextClassLoader()
                    .loadClass(container.getRequestTraceClassName());

            requestTrace = (RequestTrace) requestTraceClass.newInstance();
        } catch (Throwable e) {
            getServletContext().log(
                    "framework instance preparation is failed.", e);
            logger.warn("framework instance preparation is failed.", e);
        }

        // 如果未能获取应用容器，则报错
        if (container == null) {
            getServletContext().log("framework instance preparation is failed.");
            logger.warn("framework instance preparation is failed.");
        }
    }

    /**
     * doPost/doGet共用，主要处理逻辑
     */
    @Override
    protected void service(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // Creates a session if the client has none.
        request.getSession(true); // 确保会话存在
        // One start time feeds both the request's requestTime and the reply's elapsedTime.
        long now = System.currentTimeMillis();
        ResolvedResponse resolvedResponse = null;
        ResolvedRequest resolvedRequest = null;
        Object result = null;
        // Set only for ThreadDeath, telling the finally block to close the stream and rethrow
        // instead of writing a reply.
        boolean skipResponse = false;

        Throwable error = null;
        // Exists only while image logging is on; it collects the raw request bytes as the resolver
        // reads them.
        final ByteArrayOutputStream requestImageBuffer = (container
                .isImageLogging()) ? new ByteArrayOutputStream() : null;

        try {
            final InputStream rawStream = request.getInputStream();

            // Only read() is overridden, so bulk reads fall back to InputStream's per-byte default
            // and every byte passes through here; the end-of-stream value -1 is not copied into
            // the buffer.
            InputStream targetStream = !container.isImageLogging() ? rawStream
                    : new InputStream() {
                        public int read() throws IOException {
                            int c = rawStream.read();
                            if (c > -1) {
                                requestImageBuffer.write(c);
                            }
                            return c;
                        }
                    };

            // The body is decoded with the request's declared character encoding; the result
            // carries the header and message type used below.
            resolvedRequest = requestResolver.resolveXmlRequest(headerClass,
                    targetStream, request.getCharacterEncoding(), container,
                    request.getRemoteAddr());
            logger.debug("current request trace {}/{}/{}/{}/{}",
                    new Object[] { request.getRemoteAddr(),
                            resolvedRequest.header.getUuid(),
                            resolvedRequest.header.getApplication(),
                            resolvedRequest.header.getService(),
                            resolvedRequest.header.getOperation() });
            // A header without a locale takes the locale the servlet container derived from the
            // request.
            if (resolvedRequest.header.getLocale() == null) {
                resolvedRequest.header.setLocale(request.getLocale());
            }
            resolvedRequest.nodeName = container.getNodeName();
            resolvedRequest.containerName = container.getContainerName();
            resolvedRequest.contextName = container.getContextName();
            resolvedRequest.requestTime = now;

            // The request is traced before it runs: CHAR messages go to traceRequestMessage, BIN
            // and FLD to traceLargeRequestMessage. A false return aborts with
            // CannotCreateImageLoggingException, which later also suppresses the response trace.
            if (container.isImageLogging() && requestTrace != null) {
                if (MessageType.CHAR == resolvedRequest.messageType
                        && !requestTrace.traceRequestMessage(
                                container.getDataSoruce(), resolvedRequest,
                                requestImageBuffer.toByteArray())) {
                    throw new CannotCreateImageLoggingException(
                            "Invalid request");
                }
                if ((MessageType.BIN == resolvedRequest.messageType || MessageType.FLD == resolvedRequest.messageType)
                        && !requestTrace.traceLargeRequestMessage(
                                container.getDataSoruce(), resolvedRequest,
                                requestImageBuffer.toByteArray())) {
                    throw new CannotCreateImageLoggingException(
                            "Invalid request");
                }
            }

            if (requestInterceptor != null) {
                requestInterceptor.preProcess(resolvedRequest);
            }
            // result is kept outside the try so that if postProcess throws, the error reply still
            // carries the service's result.
            result = ServiceExecutor.execute(container, resolvedRequest);
            resolvedResponse = new ResolvedResponse(resolvedRequest.header,
                    result, EndpointResult.RETURN_OK,
                    resolvedRequest.messageType);
            if (requestInterceptor != null) {
                requestInterceptor.postProcess(resolvedRequest,
                        resolvedResponse);
            }
        } catch (Throwable th) {
            // 事务发生异常或错误，直接响应错误码信息
            logger.error("service for request [{}] is failed.", new Object[] { request, th });
            error = th;

            // An error reply reuses the parsed header where possible, else a new header-class
            // instance, else DefaultSystemHeader, which also covers a null headerClass left by a
            // failed init.
            ContextHeader header = (resolvedRequest != null && resolvedRequest.header != null) ? resolvedRequest.header
                    : null;
            try {
                if (header == null) {
                    header = (ContextHeader) headerClass.newInstance();
                }
            } catch (Throwable de) {
            }
            if (header == null) {
                header = new DefaultSystemHeader();
            }
            // RuntimeException and Error count as platform faults and other throwables as service
            // errors; CHAR is the message type when the request never resolved.
            if (th instanceof RuntimeException || th instanceof Error) {
                // 应用容器致命问题
                resolvedResponse = new ResolvedResponse(header,
                        result, EndpointResult.RETURN_PLATFORM_ERROR, th,
                        (resolvedRequest != null ? resolvedRequest.messageType
                                : MessageType.CHAR));
            } else {
                // 处理业务异常或错误
                resolvedResponse = new ResolvedResponse(header,
                        result, EndpointResult.RETURN_SERVICE_ERROR, th,
                        (resolvedRequest != null ? resolvedRequest.messageType
                                : MessageType.CHAR));
            }
            resolvedResponse.nodeName = container.getNodeName();
            resolvedResponse.containerName = container.getContainerName();
            resolvedResponse.contextName = container.getContextName();
            // ThreadDeath is rethrown so the thread can terminate. The flag makes finally close
            // the stream and throw it again instead of writing a reply.
            if (th instanceof ThreadDeath) {
                skipResponse = true;
                throw (ThreadDeath) th;
            }
        } finally {
            // On both the normal path and the catch path resolvedResponse has been assigned by
            // now, including before a ThreadDeath is rethrown.
            long elapsedTime = System.currentTimeMillis() - now;
            resolvedResponse.elapsedTime = elapsedTime;
            logger.debug("service for request [{}] is ended. [{}]", request,
                    elapsedTime);
            // Mirrors the request tee: only write(int) is overridden, so every byte goes to the
            // client and to the buffer.
            final ByteArrayOutputStream responseImageBuffer = (container
                    .isImageLogging()) ? new ByteArrayOutputStream() : null;
            final OutputStream rawStream = response.getOutputStream();
            OutputStream targetStream = !container.isImageLogging() ? rawStream
                    : new OutputStream() {
                        public void write(int b) throws IOException {
                            rawStream.write(b);
                            responseImageBuffer.write(b);
                        }
                    };

            if (skipResponse) {
                try {
                    targetStream.close();
                } catch (Exception e) {
                }
                throw (ThreadDeath) error;
            }
            try {
                // 生成报文响应
                responseResolver.resolveXmlResponse(resolvedRequest,
                        resolvedResponse, targetStream,
                        request.getCharacterEncoding());
                // A request whose trace failed gets no response trace, since error is then a
                // CannotCreateImageLoggingException.
                if (container.isImageLogging()
                        && requestTrace != null
                        && (error == null || !(error instanceof CannotCreateImageLoggingException))) {
                    if (MessageType.CHAR == resolvedResponse.messageType) {
                        requestTrace.traceResponseMessage(container
                                .getDataSoruce(), resolvedRequest,
                                resolvedResponse,
                                responseImageBuffer.toByteArray());
                    } else if (MessageType.BIN == resolvedResponse.messageType
                            || MessageType.FLD == resolvedResponse.messageType) {
                        requestTrace.traceLargeResponseMessage(container
                                .getDataSoruce(), resolvedRequest,
                                resolvedResponse,
                                responseImageBuffer.toByteArray());
                    }
                }
                // afterCompletion runs only after the reply is written and receives the failure,
                // or null on success.
                if (requestInterceptor != null) {
                    requestInterceptor.afterCompletion(resolvedRequest,
                            resolvedResponse, error);
                }
            } catch (Exception e) {
                // An Exception from encoding, tracing or afterCompletion triggers a fresh
                // platform-error reply with a new header and no result. It is written to the same
                // stream after any bytes the first attempt already wrote, and the image buffer
                // keeps both.
                logger.error("build service response stream failed.", e);
                ContextHeader header = null;
                try {
                    header = (ContextHeader) headerClass.newInstance();
                } catch (Throwable de) {
                }
                if (header == null) {
                    header = new DefaultSystemHeader();
                }

                // 报文响应生成失败，返回平台错误
                resolvedResponse = new ResolvedResponse(header,
                        null, EndpointResult.RETURN_PLATFORM_ERROR, e,
                        (resolvedRequest != null ? resolvedRequest.messageType
                                : MessageType.CHAR));
                // This second attempt traces whatever the error was, and its own failure is only
                // logged, leaving the response as written so far.
                try {
                    responseResolver.resolveXmlResponse(resolvedRequest,
                            resolvedResponse, targetStream,
                            request.getCharacterEncoding());
                    if (container.isImageLogging() && requestTrace != null) {
                        if (MessageType.CHAR == resolvedResponse.messageType) {
                            requestTrace.traceResponseMessage(container
                                    .getDataSoruce(), resolvedRequest,
                                    resolvedResponse,
                                    responseImageBuffer.toByteArray());
                        } else if (MessageType.BIN == resolvedResponse.messageType
                                || MessageType.FLD == resolvedResponse.messageType) {
                            requestTrace.traceLargeResponseMessage(container
                                    .getDataSoruce(), resolvedRequest,
                                    resolvedResponse,
                                    responseImageBuffer.toByteArray());
                        }
                    }

                } catch (Exception ne) {
                    logger.error("build service response stream failed.", ne);
                }
            }
        }
    }

}
