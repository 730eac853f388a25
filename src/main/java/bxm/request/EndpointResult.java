package bxm.request;

/**
 * The outcome of a request; its ordinal is the header's return code.
 */
public enum EndpointResult {
	RETURN_OK, RETURN_SERVICE_ERROR, RETURN_PLATFORM_ERROR
}
