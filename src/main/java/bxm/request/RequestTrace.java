package bxm.request;

import javax.sql.DataSource;

/**
 * Stores request and response message images. Each method returns false when the image is not
 * stored.
 */
public interface RequestTrace {

	enum MessageType {
		FLD, JSON, XML, BIN, SERIALIZED_OBJ, CHAR
	}

	boolean traceRequestMessage(DataSource datasource, ResolvedRequest request, byte[] message);

	boolean traceResponseMessage(DataSource datasource, ResolvedRequest request, ResolvedResponse response, byte[] message);

	boolean traceLargeRequestMessage(DataSource datasource, ResolvedRequest request, byte[] message);

	boolean traceLargeResponseMessage(DataSource datasource, ResolvedRequest request, ResolvedResponse response, byte[] message);
}
