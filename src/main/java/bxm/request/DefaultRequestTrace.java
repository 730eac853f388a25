/*
 * Writes request and response message images into the FRM_TRANILOG table, one database call per
 * trace. Each of the four trace methods checks its inputs, borrows a connection from the given
 * DataSource, binds the same identifying columns, then writes the message. The regular methods
 * split the decoded text into 2000-character pieces and batch one row per piece. The large methods
 * write one row with the raw bytes in a binary or fixed-length column. Each method closes its own
 * statement and connection, and reports any failure by logging it and returning false rather than
 * throwing.
 */
package bxm.request;

import bxm.common.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-call state, so one instance can serve many traces; every method opens and releases
 * its own JDBC resources.
 */
public class DefaultRequestTrace implements RequestTrace {
	/**
	 * Chunk size in characters for the MESSAGE column; it sets both the row count and the length
	 * of each piece in the two chunked methods.
	 */
	private static final int DEFAULT_MAX_MSG_LENGTH = 2000;
	private Logger logger = LoggerFactory.getLogger(DefaultRequestTrace.class);

	/**
	 * Fifteen placeholders; the chunked methods bind MESSAGE_SEQ (2) and MESSAGE (15) again for
	 * each piece, and the other columns once.
	 */
	private static final String INSERT_ILOG_SQL =
						  "INSERT INTO FRM_TRANILOG(" +
					      " UUID, MESSAGE_SEQ, PURPOSE, NODE_NAME, " +
					      " CONTAINER_NAME, CONTEXT_NAME, APPLICATION_NAME, SERVICE_NAME, OPERATION_NAME, " +
					      " USERID, REMOTE_ADDR, REQ_TIME, PROC_TIME, RETURN_CODE, MESSAGE) " +
					      " VALUES( ?, ?, ?, ?, " + 
					      " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
						   
	/**
	 * Sixteen placeholders; the sixteenth receives the whole message as FIXEDLMSG when the request
	 * type is not BIN.
	 */
	private static final String INSERT_LARGEFLDILOG_SQL =
			  "INSERT INTO FRM_TRANILOG(" +
		      " UUID, MESSAGE_SEQ, PURPOSE, NODE_NAME, " +
		      " CONTAINER_NAME, CONTEXT_NAME, APPLICATION_NAME, SERVICE_NAME, OPERATION_NAME, " +
		      " USERID, REMOTE_ADDR, REQ_TIME, PROC_TIME, RETURN_CODE, MESSAGE, FIXEDLMSG) " +
		      " VALUES( ?, ?, ?, ?, " + 
		      " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Same layout as the fixed-length statement, but the sixteenth placeholder feeds BINMSG.
	 */
	private static final String INSERT_LARGEBINILOG_SQL =
			  "INSERT INTO FRM_TRANILOG(" +
		      " UUID, MESSAGE_SEQ, PURPOSE, NODE_NAME, " +
		      " CONTAINER_NAME, CONTEXT_NAME, APPLICATION_NAME, SERVICE_NAME, OPERATION_NAME, " +
		      " USERID, REMOTE_ADDR, REQ_TIME, PROC_TIME, RETURN_CODE, MESSAGE, BINMSG) " +
		      " VALUES( ?, ?, ?, ?, " + 
		      " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Stores the incoming message as one or more INPUT rows that share a UUID and are numbered
	 * from 1 by MESSAGE_SEQ.
	 */
	@Override
	public boolean traceRequestMessage( DataSource datasource, ResolvedRequest request, byte[] message)
	{
		// A missing header would make the UUID lookup fail, and an empty message would give no
		// chunk to store, so both are refused before any connection is taken.
		if( datasource == null || request == null || message == null || message.length <= 0 || request.header == null ) {

			logger.warn( "can not tran request image logging for insufficient information. [{}]/[{}]/[{}]/[{}][{}]", 
					datasource,request,message,(message != null ? message.length : 0),(request != null && request.header != null) );
			return false;
		}
		
		Connection con = null ;
		PreparedStatement pstmt = null;
		try {
			// Any failure from here on, in getting the connection, preparing or executing, goes to
			// the catch block and makes the result false.
			con = datasource.getConnection();
			pstmt = con.prepareStatement(INSERT_ILOG_SQL);
			
			// The header UUID ties all chunk rows, and the matching OUTPUT rows, to one
			// transaction.
			pstmt.setString(1, request.header.getUuid());
			pstmt.setString(3, "INPUT");

			// Blank or missing names are stored as "Na" so these columns always get a value.
			pstmt.setString(4, StringUtils.hasText(request.nodeName)?request.nodeName:"Na");
			pstmt.setString(5, StringUtils.hasText(request.containerName)?request.containerName:"Na");
			pstmt.setString(6, StringUtils.hasText(request.contextName)?request.contextName:"Na");
			pstmt.setString(7, (request.application != null && StringUtils.hasText( request.application.getApplicationName()))?request.application.getApplicationName():"Na");
			pstmt.setString(8, (request.service != null && StringUtils.hasText( request.service.getServiceName()))?request.service.getServiceName():"Na");
			pstmt.setString(9, (request.serviceOperation != null && StringUtils.hasText( request.serviceOperation.getOperationName()))?request.serviceOperation.getOperationName():"Na");
			
			pstmt.setString(10, (request.header != null && StringUtils.hasText(request.header.getUserId()))?request.header.getUserId():"Na");
			pstmt.setString(11, StringUtils.hasText(request.header.getRemoteAddr())?request.header.getRemoteAddr():"Na");
			pstmt.setLong(12, request.requestTime);
			// No processing time or return code exists yet for a request, so -1 and SQL NULL stand
			// in for them.
			pstmt.setLong(13, -1);
			pstmt.setNull(14, Types.VARCHAR);
			// the message is stored in chunks of DEFAULT_MAX_MSG_LENGTH characters, one row per chunk
			char[] chars = new String(message).toCharArray();
			// Ceiling division: 4500 characters give 1 + 4499 / 2000 = 3 rows, and exactly 2000
			// give 1 + 1999 / 2000 = 1 row.
			int partSize = 1 + (chars.length - 1) / DEFAULT_MAX_MSG_LENGTH;
			for( int i = 0; i < partSize; i++ ) {
				// The last piece takes what is left: for 4500 characters the sizes are 2000, 2000
				// and then min(2000, 500) = 500.
				int size = Math.min( DEFAULT_MAX_MSG_LENGTH, chars.length - (i * DEFAULT_MAX_MSG_LENGTH));
				// The length argument counts characters in this piece, not bytes of the original
				// message.
				pstmt.setCharacterStream( 15, new StringReader( new String( chars, i * DEFAULT_MAX_MSG_LENGTH, size)), size );
				// Parameters 1 and 3 to 14 stay bound between addBatch calls, so each batched row
				// repeats them and only the sequence and text change.
				pstmt.setInt(2, i + 1);
				pstmt.addBatch();
			}
			// All chunk rows go to the database in one batch round trip.
			pstmt.executeBatch();
			
		} catch( Exception e ) {
			// Logs the routing names with the exception so the failed trace can be found; the null
			// checks let this run whatever state the request is in.
			logger.error( "request tran[{}/{}/{}/{}/{}/{}] image logging is failed.", 
					request!=null?request.nodeName:"Na",request!=null?request.containerName:"Na",
					request!=null?request.contextName:"Na",(request!=null && request.application!=null)?request.application.getApplicationName():"Na",
					(request!=null && request.service!=null)?request.service.getServiceName():"Na",
					(request!=null && request.serviceOperation!=null)?request.serviceOperation.getOperationName():"Na",e);
			return false;
		} finally {
			// Statement is closed before the connection, and close errors are swallowed so they
			// cannot replace the return value.
			if( pstmt != null ) {
				try{ pstmt.close(); } catch (Exception igore) {}
			}
			if( con != null ) {
				try{ con.close();} catch (Exception ignore){}
			}
		}
		
		return true;
	}

	/**
	 * Mirrors the request method but tags rows OUTPUT and fills in timing and return code from the
	 * response and header.
	 */
	@Override
	public boolean traceResponseMessage( DataSource datasource, ResolvedRequest request, ResolvedResponse response, byte[] message)
	{
		// Unlike the request check, this also needs a response, since its elapsed time is bound
		// below.
		if( datasource == null || response == null || message == null || message.length <= 0 || request == null || request.header == null ) {
			logger.warn( "can not reponse tran image logging for insufficient information.");
			return false;
		}
		
		Connection con = null ;
		PreparedStatement pstmt = null;
		try {
			con = datasource.getConnection();
			pstmt = con.prepareStatement(INSERT_ILOG_SQL);
			
			pstmt.setString(1, request.header.getUuid());
			pstmt.setString(3, "OUTPUT");

			pstmt.setString(4, StringUtils.hasText(request.nodeName)?request.nodeName:"Na");
			pstmt.setString(5, StringUtils.hasText(request.containerName)?request.containerName:"Na");
			pstmt.setString(6, StringUtils.hasText(request.contextName)?request.contextName:"Na");
			pstmt.setString(7, (request.application != null && StringUtils.hasText( request.application.getApplicationName()))?request.application.getApplicationName():"Na");
			pstmt.setString(8, (request.service != null && StringUtils.hasText( request.service.getServiceName()))?request.service.getServiceName():"Na");
			pstmt.setString(9, (request.serviceOperation != null && StringUtils.hasText( request.serviceOperation.getOperationName()))?request.serviceOperation.getOperationName():"Na");
			
			pstmt.setString(10, (request.header != null && StringUtils.hasText(request.header.getUserId()))?request.header.getUserId():"Na");
			pstmt.setString(11, StringUtils.hasText(request.header.getRemoteAddr())?request.header.getRemoteAddr():"Na");
			pstmt.setLong(12, request.requestTime);
			// Elapsed time comes from the response, and the return code from the request header,
			// so both directions share one header.
			pstmt.setLong(13, response.elapsedTime );
			pstmt.setString(14, (request.header != null && StringUtils.hasText(request.header.getReturnCode()))?request.header.getReturnCode():"Na");

			char[] chars = new String(message).toCharArray();
			// Same chunking as the request method: ceil(length / 2000) rows with MESSAGE_SEQ 1..n.
			int partSize = 1 + (chars.length - 1) / DEFAULT_MAX_MSG_LENGTH;
			for( int i = 0; i < partSize; i++ ) {
				int size = Math.min( DEFAULT_MAX_MSG_LENGTH, chars.length - (i * DEFAULT_MAX_MSG_LENGTH));
				pstmt.setCharacterStream( 15, new StringReader( new String( chars, i * DEFAULT_MAX_MSG_LENGTH, size)), size );
				pstmt.setInt(2, i + 1);
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			
		}catch( Exception e ) {
			logger.error( "request tran[{}/{}/{}/{}/{}/{}] image logging is failed.", 
					request!=null?request.nodeName:"Na",request!=null?request.containerName:"Na",
					request!=null?request.contextName:"Na",(request!=null && request.application!=null)?request.application.getApplicationName():"Na",
					(request!=null && request.service!=null)?request.service.getServiceName():"Na",
					(request!=null && request.serviceOperation!=null)?request.serviceOperation.getOperationName():"Na",e);
			return false;
		} finally {
			if( pstmt != null ) {
				try{ pstmt.close(); } catch (Exception igore) {}
			}
			if( con != null ) {
				try{ con.close();} catch (Exception ignore){}
			}
		}		
		return true;
	}

	/**
	 * Writes the entire request as one INPUT row, streaming the bytes into a large column instead
	 * of chunking decoded text.
	 */
	@Override
	public boolean traceLargeRequestMessage(DataSource datasource, ResolvedRequest request, byte[] message) {
		if( datasource == null || request == null || message == null || message.length <= 0 || request.header == null ) {
			logger.warn( "can not tran request image logging for insufficient information.");
			return false;
		}
		
		Connection con = null ;
		PreparedStatement pstmt = null;
		try {
			con = datasource.getConnection();
			// BIN messages go to BINMSG, and every other message type goes to FIXEDLMSG; both
			// statements share the other fifteen columns.
			pstmt = con.prepareStatement(request.messageType ==RequestTrace.MessageType.BIN?INSERT_LARGEBINILOG_SQL:INSERT_LARGEFLDILOG_SQL);
			
			pstmt.setString(1, request.header.getUuid());
			// Only one row is written, so the sequence is fixed at 1.
			pstmt.setInt(2, 1);
			pstmt.setString(3, "INPUT");

			pstmt.setString(4, StringUtils.hasText(request.nodeName)?request.nodeName:"Na");
			pstmt.setString(5, StringUtils.hasText(request.containerName)?request.containerName:"Na");
			pstmt.setString(6, StringUtils.hasText(request.contextName)?request.contextName:"Na");
			pstmt.setString(7, (request.application != null && StringUtils.hasText( request.application.getApplicationName()))?request.application.getApplicationName():"Na");
			pstmt.setString(8, (request.service != null && StringUtils.hasText( request.service.getServiceName()))?request.service.getServiceName():"Na");
			pstmt.setString(9, (request.serviceOperation != null && StringUtils.hasText( request.serviceOperation.getOperationName()))?request.serviceOperation.getOperationName():"Na");
			
			pstmt.setString(10, (request.header != null && StringUtils.hasText(request.header.getUserId()))?request.header.getUserId():"Na");
			pstmt.setString(11, StringUtils.hasText(request.header.getRemoteAddr())?request.header.getRemoteAddr():"Na");
			pstmt.setLong(12, request.requestTime);
			pstmt.setLong(13, -1);
			pstmt.setNull(14, Types.VARCHAR);
			// MESSAGE gets the "Na" marker because the content sits in the sixteenth column.
			pstmt.setString(15, "Na" );
			// Raw bytes are streamed unchanged, with no character decoding, and the stream length
			// is the full array length.
			pstmt.setBinaryStream(16, new ByteArrayInputStream( message), message.length);
			// A single insert, so executeUpdate is used instead of a batch.
			pstmt.executeUpdate();
			
		} catch( Exception e ) {
			logger.error( "request tran[{}/{}/{}/{}/{}/{}] image logging is failed.", 
					request!=null?request.nodeName:"Na",request!=null?request.containerName:"Na",
					request!=null?request.contextName:"Na",(request!=null && request.application!=null)?request.application.getApplicationName():"Na",
					(request!=null && request.service!=null)?request.service.getServiceName():"Na",
					(request!=null && request.serviceOperation!=null)?request.serviceOperation.getOperationName():"Na",e);
			return false;
		} finally {
			if( pstmt != null ) {
				try{ pstmt.close(); } catch (Exception igore) {}
			}
			if( con != null ) {
				try{ con.close();} catch (Exception ignore){}
			}
		}
		
		return true;
	}

	/**
	 * Single-row OUTPUT counterpart of the large request method, with the same choice of column by
	 * message type.
	 */
	@Override
	public boolean traceLargeResponseMessage(DataSource datasource, ResolvedRequest request,
			ResolvedResponse response, byte[] message) {
		// Unlike the chunked response method, this check does not include the response, so a null
		// response fails at the elapsed-time bind and ends in the catch block with false.
		if( datasource == null || request == null || message == null || message.length <= 0 || request.header == null ) {

			logger.warn( "can not response tran image logging for insufficient information.");
			return false;
		}
		
		Connection con = null ;
		PreparedStatement pstmt = null;
		try {
			con = datasource.getConnection();
			// The column choice follows the request's message type, so a response is stored the
			// same way as its request.
			pstmt = con.prepareStatement(request.messageType ==RequestTrace.MessageType.BIN?INSERT_LARGEBINILOG_SQL:INSERT_LARGEFLDILOG_SQL);
			
			pstmt.setString(1, request.header.getUuid());
			pstmt.setInt(2, 1);
			pstmt.setString(3, "OUTPUT");

			pstmt.setString(4, StringUtils.hasText(request.nodeName)?request.nodeName:"Na");
			pstmt.setString(5, StringUtils.hasText(request.containerName)?request.containerName:"Na");
			pstmt.setString(6, StringUtils.hasText(request.contextName)?request.contextName:"Na");
			pstmt.setString(7, (request.application != null && StringUtils.hasText( request.application.getApplicationName()))?request.application.getApplicationName():"Na");
			pstmt.setString(8, (request.service != null && StringUtils.hasText( request.service.getServiceName()))?request.service.getServiceName():"Na");
			pstmt.setString(9, (request.serviceOperation != null && StringUtils.hasText( request.serviceOperation.getOperationName()))?request.serviceOperation.getOperationName():"Na");
			
			pstmt.setString(10, (request.header != null && StringUtils.hasText(request.header.getUserId()))?request.header.getUserId():"Na");
			pstmt.setString(11, StringUtils.hasText(request.header.getRemoteAddr())?request.header.getRemoteAddr():"Na");
			pstmt.setLong(12, request.requestTime);
			pstmt.setLong(13, response.elapsedTime );
			// The return code is read from the request header, as in the chunked response method.
			pstmt.setString(14, (request.header != null && StringUtils.hasText(request.header.getReturnCode()))?request.header.getReturnCode():"Na");
			pstmt.setString(15, "Na" );
			pstmt.setBinaryStream(16, new ByteArrayInputStream( message), message.length);
			pstmt.executeUpdate();
			
		}catch( Exception e ) {
			logger.error( "request tran[{}/{}/{}/{}/{}/{}] image logging is failed.", 
					request!=null?request.nodeName:"Na",request!=null?request.containerName:"Na",
					request!=null?request.contextName:"Na",(request!=null && request.application!=null)?request.application.getApplicationName():"Na",
					(request!=null && request.service!=null)?request.service.getServiceName():"Na",
					(request!=null && request.serviceOperation!=null)?request.serviceOperation.getOperationName():"Na",e);
			return false;
		} finally {
			if( pstmt != null ) {
				try{ pstmt.close(); } catch (Exception igore) {}
			}
			if( con != null ) {
				try{ con.close();} catch (Exception ignore){}
			}
		}
	
		// True only after the insert ran and the resources were released.
		return true;
	}
	
}
