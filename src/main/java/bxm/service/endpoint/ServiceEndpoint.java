/*
 * Defines the endpoint contract: init once with a container, then doService per request, either
 * with separate arguments or with a ServiceEndpointParameter that bundles them. The nested class
 * is a mutable holder with plain getters and setters; its servlet request and response fields can
 * only be passed through the parameter-object form of doService.
 */
package bxm.service.endpoint;

import bxm.container.ApplicationContainer;
import bxm.request.EndpointMessageType;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ServiceEndpoint {
	public void init(ApplicationContainer container);
	public void doService(InputStream inStream, OutputStream outStream, EndpointMessageType messageType, String encoding, String remoteAddr, Locale locale, long limit) throws Throwable;
	public void doService(InputStream inStream, OutputStream outStream, EndpointMessageType messageType, String encoding, String remoteAddr, Locale locale, long limit, byte[] inByteArray) throws Throwable;
	public void doService(ServiceEndpointParameter sep) throws Throwable;
	
	/**
	 * Nothing is validated on set; unset fields stay null, and limit stays zero.
	 */
	public static class ServiceEndpointParameter {
		private InputStream inStream;
		private OutputStream outStream;
		private EndpointMessageType messageType;
		private String encoding;
		private String remoteAddr;
		private Locale locale;
		private long limit;
		/**
		 * Request bytes the caller has already read; when set, GenericServiceEndpoint traces this
		 * array instead of copying bytes from the stream.
		 */
		private byte[] inByteArray;
		/**
		 * Copied into the EndpointContext at the start of doService(ServiceEndpointParameter),
		 * before the request is resolved.
		 */
		private HttpServletRequest request;
		private HttpServletResponse response;
		
		public InputStream getInStream() {
			return inStream;
		}
		public OutputStream getOutStream() {
			return outStream;
		}
		public EndpointMessageType getMessageType() {
			return messageType;
		}
		public String getEncoding() {
			return encoding;
		}
		public String getRemoteAddr() {
			return remoteAddr;
		}
		public Locale getLocale() {
			return locale;
		}
		public long getLimit() {
			return limit;
		}
		public byte[] getInByteArray() {
			return inByteArray;
		}
		
		public HttpServletRequest getHttpServletRequest() {
			return request;
		}
		public HttpServletResponse getHttpServletResponse() {
			return response;
		}
		
		public void setInStream(InputStream inStream) {
			this.inStream = inStream;
		}
		public void setOutStream(OutputStream outStream) {
			this.outStream = outStream;
		}
		public void setMessageType(EndpointMessageType messageType) {
			this.messageType = messageType;
		}
		public void setEncoding(String encoding) {
			this.encoding = encoding;
		}
		public void setRemoteAddr(String remoteAddr) {
			this.remoteAddr = remoteAddr;
		}
		public void setLocale(Locale locale) {
			this.locale = locale;
		}
		public void setLimit(long limit) {
			this.limit = limit;
		}
		public void setInByteArray(byte[] inByteArray) {
			this.inByteArray = inByteArray;
		}
	
		public void setHttpServletRequest(HttpServletRequest request) {
			this.request = request;
		}
		public void setHttpServletResponse(HttpServletResponse response) {
			this.response = response;
		}
		/**
		 * Prints at most the first 10 bytes of inByteArray, so a 300-byte array shows 10 values;
		 * streams and servlet objects print through their own toString.
		 */
		@Override
		public String toString() {
			final int maxLen = 10;
			StringBuilder builder = new StringBuilder();
			builder.append("ServiceEndpointParameter [inStream=");
			builder.append(inStream);
			builder.append(", outStream=");
			builder.append(outStream);
			builder.append(", messageType=");
			builder.append(messageType);
			builder.append(", encoding=");
			builder.append(encoding);
			builder.append(", remoteAddr=");
			builder.append(remoteAddr);
			builder.append(", locale=");
			builder.append(locale);
			builder.append(", limit=");
			builder.append(limit);
			builder.append(", inByteArray=");
			builder.append(inByteArray != null ? Arrays.toString(Arrays.copyOf(inByteArray, Math.min(inByteArray.length, maxLen))) : null);
			builder.append(", request=");
			builder.append(request);
			builder.append(", response=");
			builder.append(response);
			builder.append("]");
			return builder.toString();
		}
	}
}
