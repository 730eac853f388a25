/*
 * The five message formats, one for each pair of resolver methods.
 */
package bxm.request;

public enum EndpointMessageType {
	FLD, JSON, XML, BINARY, SERIALIZED_OBJ
}
