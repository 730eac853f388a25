/*
 * The XML and fixed-length readers fill this header by property name through get and set, which go
 * through Spring's BeanWrapper, while JSON binds it through its getters and setters. Because
 * dataContainer is transient, it comes back null after deserialization and is rebuilt empty on
 * first access. Every field except the data container has a plain getter and setter, so each one
 * can be reached by name.
 */
package bxm.request;

import bxm.instance.message.Message;
import bxm.omm.root.IOmmObject;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.BeanWrapperImpl;

/**
 * The default system header. It keeps no message list, so the code and texts of a failure are set
 * on its fields. The data container stays out of JSON and serialization.
 */
public class DefaultSystemHeader implements ContextHeader, IOmmObject, Serializable {
	/**
	 * Changing this value stops headers serialized before the change from deserializing.
	 */
	private static final long serialVersionUID = 4502412467216632012L;

	private String uuid;
	private String transactionCode;
	private String application;
	private String service;
	private String operation;
	private Locale locale;
	private String remoteAddr;
	private String userId;
	private String returnCode;
	private String messageCode;
	private String firstMessage;
	private String firstDetailMessage;
	private String traceMessage;
	private boolean errorMessageProcessed;
	private transient Map<String, Object> dataContainer;

	@Override
	public Object get(String name) {
		// Names are bean property names, so "userId" reads getUserId; a new wrapper is built on
		// every call, and an unknown name makes Spring throw a NotReadablePropertyException.
		return new BeanWrapperImpl(this).getPropertyValue(name);
	}

	@Override
	public void set(String name, Object value) {
		// Spring's default editors convert the strings the readers pass, so "ko_KR" becomes a
		// Locale and "true" sets the boolean flag; dataContainer has no setter, so setting it by
		// name throws.
		new BeanWrapperImpl(this).setPropertyValue(name, value);
	}

	@Override
	public boolean addMessage(Message message) {
		return false;
	}

	@Override
	@JsonIgnore
	public Map<String, Object> getDataContainer() {
		// Created lazily; this also covers a header that was deserialized, whose transient map is
		// null.
		if(dataContainer == null) {
			dataContainer = new HashMap<String, Object>();
		}
		return dataContainer;
	}

	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getTransactionCode() {
		return transactionCode;
	}
	public void setTransactionCode(String transactionCode) {
		this.transactionCode = transactionCode;
	}
	public String getApplication() {
		return application;
	}
	public void setApplication(String application) {
		this.application = application;
	}
	public String getService() {
		return service;
	}
	public void setService(String service) {
		this.service = service;
	}
	public String getOperation() {
		return operation;
	}
	public void setOperation(String operation) {
		this.operation = operation;
	}
	public Locale getLocale() {
		return locale;
	}
	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	public String getRemoteAddr() {
		return remoteAddr;
	}
	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getReturnCode() {
		return returnCode;
	}
	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}
	public String getMessageCode() {
		return messageCode;
	}
	public void setMessageCode(String messageCode) {
		this.messageCode = messageCode;
	}
	public String getFirstMessage() {
		return firstMessage;
	}
	public void setFirstMessage(String firstMessage) {
		this.firstMessage = firstMessage;
	}
	public String getFirstDetailMessage() {
		return firstDetailMessage;
	}
	public void setFirstDetailMessage(String firstDetailMessage) {
		this.firstDetailMessage = firstDetailMessage;
	}
	public String getTraceMessage() {
		return traceMessage;
	}
	public void setTraceMessage(String traceMessage) {
		this.traceMessage = traceMessage;
	}
	public boolean isErrorMessageProcessed() {
		return errorMessageProcessed;
	}
	public void setErrorMessageProcessed(boolean errorMessageProcessed) {
		this.errorMessageProcessed = errorMessageProcessed;
	}

	@Override
	public String toString() {
		// Leaves out the detail and trace messages, the processed flag and the data container.
		return "DefaultSystemHeader [uuid=" + uuid + ", transactionCode=" + transactionCode + ", application=" + application
				+ ", service=" + service + ", operation=" + operation + ", locale=" + locale + ", remoteAddr=" + remoteAddr
				+ ", userId=" + userId + ", returnCode=" + returnCode + ", messageCode=" + messageCode + ", firstMessage="
				+ firstMessage + "]";
	}
}
