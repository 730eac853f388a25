/*
 * Writes transaction request and response messages into the FRM_TRANILOG table on a shared
 * background executor, so the calling thread only hands off work and does not wait for the
 * database. Each of the four trace methods wraps one insert in a Runnable and submits it to the
 * static executor, which is built once when the class loads. The two standard methods split the
 * decoded message text into 2000-char pieces and batch one row per piece. The two large methods
 * store the raw bytes whole in one row. Row columns come from the ResolvedRequest, its header and,
 * for output rows, the ResolvedResponse.
 */
package bxm.request;

import bxm.common.util.StringUtils;
import bxm.common.util.concurrent.ResourceTimedOutException;
import bxm.common.util.task.AsyncTaskExecutor;
import bxm.common.util.task.ManagedAsyncTaskExecutor;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MessageTrace 
 * 
 * < AsyncRequestTrace > <br>
 * 다량의 로그인 경우에 연산 스레드에 대한 작업에 async하게 비동기 thread operation으로 진행하고자 할 경우에 사용된다.<br>
 * 
 * @see RequestTrace
 */
public class  AsyncRequestTrace implements RequestTrace{
	/**
	 * Largest number of chars written to the MESSAGE column per row; longer messages are spread
	 * over several rows with rising MESSAGE_SEQ values.
	 */
	private static final int DEFAULT_MAX_MSG_LENGTH = 2000;
	/**
	 * Fifteen placeholders in column order; the standard methods bind parameter 15 (MESSAGE) once
	 * per chunk and keep the rest fixed.
	 */
	private static final String INSERT_ILOG_SQL = "INSERT INTO FRM_TRANILOG( UUID, MESSAGE_SEQ, PURPOSE, NODE_NAME,  CONTAINER_NAME, CONTEXT_NAME, APPLICATION_NAME, SERVICE_NAME, OPERATION_NAME,  USERID, REMOTE_ADDR, REQ_TIME, PROC_TIME, RETURN_CODE, MESSAGE)  VALUES( ?, ?, ?, ?,  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Same columns plus a sixteenth, FIXEDLMSG, used by the large methods when the request message
	 * type is not BIN.
	 */
	private static final String INSERT_LARGEFLDILOG_SQL = "INSERT INTO FRM_TRANILOG( UUID, MESSAGE_SEQ, PURPOSE, NODE_NAME,  CONTAINER_NAME, CONTEXT_NAME, APPLICATION_NAME, SERVICE_NAME, OPERATION_NAME,  USERID, REMOTE_ADDR, REQ_TIME, PROC_TIME, RETURN_CODE, MESSAGE, FIXEDLMSG)  VALUES( ?, ?, ?, ?,  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Used by the large methods when request.messageType is MessageType.BIN; the sixteenth
	 * parameter fills BINMSG.
	 */
	private static final String INSERT_LARGEBINILOG_SQL = "INSERT INTO FRM_TRANILOG( UUID, MESSAGE_SEQ, PURPOSE, NODE_NAME,  CONTAINER_NAME, CONTEXT_NAME, APPLICATION_NAME, SERVICE_NAME, OPERATION_NAME,  USERID, REMOTE_ADDR, REQ_TIME, PROC_TIME, RETURN_CODE, MESSAGE, BINMSG)  VALUES( ?, ?, ?, ?,  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	/**
	 * System property names read once by buildAsyncTaskExecutor; they change nothing after the
	 * class is loaded.
	 */
	private static final String ILOG_WORKERPOOL="ilog.workerpool";
	private static final String ILOG_QUEUESIZE="ilog.queuesize";
	
	/**
	 * Fallback sizes, kept when a property is absent, not accepted by StringUtils.isDigit, or
	 * fails Integer.parseInt.
	 */
	private static final int DEFAULT_ILOG_WORKERPOOL = 25;
	private static final int DEFAULT_ILOG_QUEUESIZE = 25;
	/**
	 * Shared by every instance and every trace call; volatile so worker and caller threads see the
	 * reference published by buildAsyncTaskExecutor.
	 */
	private static volatile AsyncTaskExecutor executor;
	
	private static Logger logger = LoggerFactory.getLogger(AsyncRequestTrace.class);
	
	static{
		// Runs once per class load, before any trace method can reach the executor.
		if(null==executor){
			buildAsyncTaskExecutor();
		}
	}
	
	/**
	 * Reads pool and queue sizes from system properties and creates the shared executor. The tasks
	 * submitted here log their own failures, so a problem inside a task never comes back to the
	 * caller.
	 */
	private static synchronized void buildAsyncTaskExecutor(){
		int workerPoolSize = DEFAULT_ILOG_WORKERPOOL;
		int taskQueueSize = DEFAULT_ILOG_QUEUESIZE;
		
		String propertyValue = null;
		// The assignment inside the condition keeps the property value for parsing. A digit string
		// too large for an int makes parseInt throw, and the default is kept.
		if( StringUtils.isDigit( propertyValue = System.getProperty( ILOG_WORKERPOOL ))) {
			try { workerPoolSize = Integer.parseInt( propertyValue );}catch(NumberFormatException ignore){}
		}
		
		if( StringUtils.isDigit( propertyValue = System.getProperty( ILOG_QUEUESIZE ))) {
			try { taskQueueSize = Integer.parseInt( propertyValue );}catch(NumberFormatException ignore){}
		}
		
		// The startup log line below states that this executor waits for tasks without a time
		// limit.
		executor = ManagedAsyncTaskExecutor.queuedConcurrentExecutor("IlogTaskExecutor", workerPoolSize,taskQueueSize,Long.MAX_VALUE,0,null);
		logger.info("async ilog executor is prepared. this executor will wait for task infinitely.");
	}
	
	/**
	 * traceRequestMessage <br>
	 * async로 tranilog를 데이터베이스에 저장한다. <br>
	 */
	@Override
	public boolean traceRequestMessage( final DataSource datasource, final ResolvedRequest request, final byte[]message) {
		// Returns true as soon as the task is accepted. The insert runs later, so a database
		// failure is only logged and is never reported back to this caller.
		try{
			executor.execute(new Runnable(){
				@Override
				public void run(){
					// Checked inside the worker rather than before submission, so missing input
					// still makes the method return true and only leaves a warning.
					if (datasource == null || request == null || message == null || message.length <= 0 || request.header==null) {
						logger.warn("can not tran request image logging for insufficient information. [{}]/[{}]/[{}]/[{}][{}]",
								new Object[]{datasource,request, message, message != null ? message.length : 0, request != null && request.header !=null});
						return;
					}

					Connection con = null;
					PreparedStatement pstmt = null;

					try {

						// Each task takes its own connection from the pool and returns it in the
						// finally block; nothing is shared between tasks.
						con = datasource.getConnection();
						pstmt = con.prepareStatement(INSERT_ILOG_SQL);

						pstmt.setString( 1, request.header.getUuid());
						// PURPOSE separates request rows ("INPUT") from response rows ("OUTPUT")
						// that share the same UUID.
						pstmt.setString( 3, "INPUT");
						// Blank or missing naming fields are stored as "Na" so these columns never
						// receive null.
						pstmt.setString( 4, (StringUtils.hasText(request.nodeName)) ? request.nodeName : "Na");
						pstmt.setString( 5, (StringUtils.hasText(request.containerName)) ? request.containerName : "Na");
						pstmt.setString( 6, (StringUtils.hasText(request.contextName)) ? request.contextName: "Na");
						pstmt.setString( 7, (request.application != null && StringUtils.hasText(request.application.getApplicationName())) ? request.application.getApplicationName() : "Na");
						pstmt.setString( 8, (request.service != null && StringUtils.hasText(request.service.getServiceName())) ? request.service.getServiceName() : "Na");
						pstmt.setString( 9, (request.serviceOperation != null && StringUtils.hasText(request.serviceOperation.getOperationName())) ? request.serviceOperation.getOperationName() : "Na");
						pstmt.setString( 10, (request.header != null && StringUtils.hasText(request.header.getUserId())) ? request.header.getUserId() : "Na");
						pstmt.setString( 11, (StringUtils.hasText(request.header.getRemoteAddr() )) ? request.header.getRemoteAddr() : "Na");
						pstmt.setLong( 12, request.requestTime);
						// An input row has no processing time or return code yet, so -1 and SQL
						// NULL are written.
						pstmt.setLong( 13, -1);
						pstmt.setNull( 14, Types.VARCHAR);

						// The bytes are decoded with the platform default charset, and chunks are
						// counted in chars, not bytes.
						char[] charsToWrite = new String(message).toCharArray();

						// split the message into chunks of DEFAULT_MAX_MSG_LENGTH chars, one row each
						int n = (charsToWrite.length - 1) / DEFAULT_MAX_MSG_LENGTH + 1;

						// Example: 4500 chars gives n = 4499 / 2000 + 1 = 3, with rows sized 2000,
						// 2000 and 500. Exactly 2000 chars gives one row, because of the minus
						// one.
						for (int i = 0; i < n; i++) {
							// Only the last chunk can be shorter than DEFAULT_MAX_MSG_LENGTH; here
							// it is 4500 - 4000 = 500.
							int size = Math.min(DEFAULT_MAX_MSG_LENGTH, charsToWrite.length - (DEFAULT_MAX_MSG_LENGTH * i));
							// A fresh reader per chunk, with its exact length passed, so the
							// driver reads only that slice.
							pstmt.setCharacterStream( 15, new StringReader(new String(charsToWrite, (DEFAULT_MAX_MSG_LENGTH * i),size)), size);
							// Sequence numbers start at 1. JDBC keeps the other bound parameters
							// between addBatch calls, so only parameters 2 and 15 change per row.
							pstmt.setInt( 2, i + 1);
							pstmt.addBatch();
						}
						// All chunk rows are sent in one batch through this single statement.
						pstmt.executeBatch();

					} catch (Exception e){
						// Any failure, including one from getConnection, ends up here. The
						// exception is passed as the last argument so it is logged with its stack
						// trace.
						logger.error("request tran[{}/{}/{}/{}/{}/{}] image logging is failed.", new Object[] { 
								(request != null) ? request.nodeName : "Na", 
								(request != null) ? request.containerName : "Na", 
								(request != null) ? request.contextName : "Na",
								(request != null && request.application != null) ? request.application.getApplicationName() : "Na", 
								(request != null && request.service != null) ? request.service.getServiceName() : "Na",
								(request != null && request.serviceOperation != null) ? request.serviceOperation.getOperationName() : "Na", 
								e });
					} finally {
						// Each close is wrapped on its own, so a failing statement close still
						// lets the connection close and return to the pool.
						if (pstmt != null) { try { pstmt.close(); } catch(Exception e) {} }
						if (con != null) { try { con.close(); } catch(Exception e) {} }
					}
				}
			}, Long.MAX_VALUE);

			// Reached once execute has accepted the Runnable.
			return true;
		}catch(ResourceTimedOutException te){
			// A rejected submission is logged and reported as false. Nothing is written for this
			// message, and there is no retry.
			logger.info("async ilog executor can not executed for time out",te);
			return false;
		}catch(RuntimeException re){
			logger.info("async ilog executor can not executed.",re);
			return false; 
		}
	}
	
	/**
	 * traceResponseMessage <br>
	 * async로 response tranilog를 데이터베이스에 저장한다. <br>
	 */
	@Override
	public boolean traceResponseMessage( final DataSource datasource, final ResolvedRequest request, final ResolvedResponse response, final byte[] message) {
		try{
			// Same flow as traceRequestMessage, but it writes an "OUTPUT" row with the response
			// timing and the header return code.
			executor.execute(new Runnable(){
				@Override
				public void run(){
					// The response is checked here as well because its elapsedTime is bound below.
					if (datasource == null || response == null || message == null || message.length <= 0 || request == null || request.header == null) {
						logger.warn("can not tran request image logging for insufficient information. [{}]/[{}]/[{}]/[{}][{}]",
								new Object[]{datasource,request, message, message != null ? message.length : 0, request != null && request.header !=null});
						return;
					}

					Connection con = null;
					PreparedStatement pstmt = null;

					try { 
						con = datasource.getConnection();
						pstmt = con.prepareStatement( INSERT_ILOG_SQL);

						pstmt.setString(1, request.header.getUuid() );
						pstmt.setString(3, "OUTPUT");
						pstmt.setString( 4, (StringUtils.hasText(request.nodeName)) ? request.nodeName : "Na");
						pstmt.setString( 5, (StringUtils.hasText(request.containerName)) ? request.containerName : "Na");
						pstmt.setString( 6, (StringUtils.hasText(request.contextName)) ? request.contextName: "Na");
						pstmt.setString( 7, (request.application != null && StringUtils.hasText(request.application.getApplicationName())) ? request.application.getApplicationName() : "Na");
						pstmt.setString( 8, (request.service != null && StringUtils.hasText(request.service.getServiceName())) ? request.service.getServiceName() : "Na");
						pstmt.setString( 9, (request.serviceOperation != null && StringUtils.hasText(request.serviceOperation.getOperationName())) ? request.serviceOperation.getOperationName() : "Na");
						pstmt.setString( 10, (request.header != null && StringUtils.hasText(request.header.getUserId())) ? request.header.getUserId() : "Na");
						pstmt.setString( 11, (StringUtils.hasText(request.header.getRemoteAddr() )) ? request.header.getRemoteAddr() : "Na");
						pstmt.setLong( 12, request.requestTime);
						// Unlike input rows, output rows carry the processing time taken from the
						// response.
						pstmt.setLong( 13, response.elapsedTime);
						// The return code is read from the request header, not the response; a
						// blank one becomes "Na".
						pstmt.setString( 14, (request.header != null && StringUtils.hasText(request.header.getReturnCode())) ? request.header.getReturnCode() : "Na");

						char[] charsToWrite = new String(message).toCharArray();

						// The chunk count is the same as for requests, for example 2001 chars
						// gives two rows of 2000 and 1.
						int n = (charsToWrite.length - 1) / DEFAULT_MAX_MSG_LENGTH + 1;

						for (int i = 0; i < n; i++) {

							int size = Math.min(DEFAULT_MAX_MSG_LENGTH, charsToWrite.length - (DEFAULT_MAX_MSG_LENGTH * i));
							pstmt.setCharacterStream( 15, new StringReader(new String(charsToWrite, (DEFAULT_MAX_MSG_LENGTH * i), size)), size);
							pstmt.setInt( 2, i + 1);
							pstmt.addBatch();
						}

						// One batch holds every chunk row of this response message.
						pstmt.executeBatch();

					} catch (Exception e) {
						logger.error("request tran[{}/{}/{}/{}/{}/{}] image logging is failed.", new Object[] { 
								(request != null) ? request.nodeName : "Na", 
								(request != null) ? request.containerName : "Na", 
								(request != null) ? request.contextName : "Na",
								(request != null && request.application != null) ? request.application.getApplicationName() : "Na", 
								(request != null && request.service != null) ? request.service.getServiceName() : "Na",
								(request != null && request.serviceOperation != null) ? request.serviceOperation.getOperationName() : "Na", 
								e });
					} finally {
						if (pstmt != null) { try { pstmt.close(); } catch(Exception e) {} }
						if (con != null) { try { con.close(); } catch(Exception e) {} }
					}
				}
			}, Long.MAX_VALUE);

			// True means the task was queued, not that its rows were committed.
			return true;
		} catch(ResourceTimedOutException te){
			logger.info("async ilog executor can not executed for time out",te);
			return false;
		} catch(RuntimeException re){
			logger.info("async ilog executor can not executed.",re);
			return false; 
		}
	}
	
	/**
	 * traceLargeRequestMessage <br>
	 * async로 트렉킹한다.<br>
	 */
	@Override
	public boolean traceLargeRequestMessage( final DataSource datasource, final ResolvedRequest request, final byte[] message) {
		try{
			// Stores the whole message as one row, without splitting it into chunks or decoding it
			// to text.
			executor.execute(new Runnable(){
				@Override
				public void run(){
					// The same guard as the standard request method; an empty or missing message
					// only produces a warning from the worker.
					if (datasource == null || request == null || message == null || message.length <= 0
							|| request.header==null) {
						logger.warn(
								"can not tran request image logging for insufficient information. [{}]/[{}]/[{}]/[{}][{}]",
								new Object[] { datasource, request, message, message != null ? message.length : 0, request != null && request.header!=null });
						return;
					}

					Connection con = null;
					PreparedStatement pstmt = null;

					try {
						con = datasource.getConnection();
						// The statement is chosen by message type: BIN messages go to BINMSG and
						// all others go to FIXEDLMSG.
						pstmt = con.prepareStatement( (request.messageType == MessageType.BIN) ? INSERT_LARGEBINILOG_SQL: INSERT_LARGEFLDILOG_SQL);

						pstmt.setString( 1, request.header.getUuid() );
						// There is only one row, so its sequence is always 1.
						pstmt.setInt( 2, 1);
						pstmt.setString( 3, "INPUT");
						pstmt.setString( 4, (StringUtils.hasText(request.nodeName)) ? request.nodeName : "Na");
						pstmt.setString( 5, (StringUtils.hasText(request.containerName)) ? request.containerName : "Na");
						pstmt.setString( 6, (StringUtils.hasText(request.contextName)) ? request.contextName: "Na");
						pstmt.setString( 7, (request.application != null && StringUtils.hasText(request.application.getApplicationName())) ? request.application.getApplicationName() : "Na");
						pstmt.setString( 8, (request.service != null && StringUtils.hasText(request.service.getServiceName())) ? request.service.getServiceName() : "Na");
						pstmt.setString( 9, (request.serviceOperation != null && StringUtils.hasText(request.serviceOperation.getOperationName())) ? request.serviceOperation.getOperationName() : "Na");
						pstmt.setString( 10, (request.header != null && StringUtils.hasText(request.header.getUserId())) ? request.header.getUserId() : "Na");
						pstmt.setString( 11, (StringUtils.hasText(request.header.getRemoteAddr() )) ? request.header.getRemoteAddr() : "Na");
						pstmt.setLong( 12, request.requestTime);
						pstmt.setLong( 13, -1);
						pstmt.setNull( 14, Types.VARCHAR);
						// MESSAGE gets the placeholder "Na" because the content goes into the
						// sixteenth column.
						pstmt.setString(15, "Na");
						// The raw bytes are streamed with their exact length, with no charset
						// conversion, for both column choices.
						pstmt.setBinaryStream( 16, new ByteArrayInputStream(message), message.length);

						// A single row, so a plain executeUpdate is used instead of a batch.
						pstmt.executeUpdate();
					} catch (Exception e) {
						logger.error("request tran[{}/{}/{}/{}/{}/{}] image logging is failed.", new Object[] { 
								(request != null) ? request.nodeName : "Na", 
								(request != null) ? request.containerName : "Na", 
								(request != null) ? request.contextName : "Na",
								(request != null && request.application != null) ? request.application.getApplicationName() : "Na", 
								(request != null && request.service != null) ? request.service.getServiceName() : "Na",
								(request != null && request.serviceOperation != null) ? request.serviceOperation.getOperationName() : "Na", 
								e });
					} finally {
						if (pstmt != null) { try { pstmt.close(); } catch(Exception e) {} }
						if (con != null) { try { con.close(); } catch(Exception e) {} }
					}
				}
				
			}, Long.MAX_VALUE);
			// True here only confirms the handoff to the executor, as in the other trace methods.
			return true;
		} catch(ResourceTimedOutException te){
			logger.info("async ilog executor can not executed for time out",te);
			return false;
		} catch(RuntimeException re){
			logger.info("async ilog executor can not executed.",re);
			return false; 
		}
	}
	
	/**
	 * traceLargeResponseMessage <br>
	 * async로 응답관련 트렉킹한다.<br>
	 */
	@Override
	public boolean traceLargeResponseMessage( final DataSource datasource, final ResolvedRequest request, final ResolvedResponse response, final byte[] message) {
		try{
			executor.execute(new Runnable(){
				@Override
				public void run(){
					// The warning carries no arguments, unlike the other three methods, which log
					// the inputs they rejected.
					if (datasource == null || request == null || message == null || message.length <= 0 || request.header==null ) {
						logger.warn("can not response tran image logging for insufficient information.");
						return;
					}

					Connection con = null;
					PreparedStatement pstmt = null;

					try {
						con = datasource.getConnection();
						// The column is chosen by the request's message type, not the response's.
						pstmt = con.prepareStatement( (request.messageType == MessageType.BIN) ? INSERT_LARGEBINILOG_SQL: INSERT_LARGEFLDILOG_SQL);

						pstmt.setString( 1, request.header.getUuid());
						pstmt.setInt( 2, 1);
						// "OUTPUT" ties this row to the "INPUT" row of the same UUID written by
						// traceLargeRequestMessage.
						pstmt.setString( 3, "OUTPUT");
						pstmt.setString( 4, (StringUtils.hasText(request.nodeName)) ? request.nodeName : "Na");
						pstmt.setString( 5, (StringUtils.hasText(request.containerName)) ? request.containerName : "Na");
						pstmt.setString( 6, (StringUtils.hasText(request.contextName)) ? request.contextName: "Na");
						pstmt.setString( 7, (request.application != null && StringUtils.hasText(request.application.getApplicationName())) ? request.application.getApplicationName() : "Na");
						pstmt.setString( 8, (request.service != null && StringUtils.hasText(request.service.getServiceName())) ? request.service.getServiceName() : "Na");
						pstmt.setString( 9, (request.serviceOperation != null && StringUtils.hasText(request.serviceOperation.getOperationName())) ? request.serviceOperation.getOperationName() : "Na");
						pstmt.setString( 10, (request.header != null && StringUtils.hasText(request.header.getUserId())) ? request.header.getUserId() : "Na");
						pstmt.setString( 11, (StringUtils.hasText(request.header.getRemoteAddr() )) ? request.header.getRemoteAddr() : "Na");
						pstmt.setLong( 12, request.requestTime);
						pstmt.setLong( 13, response.elapsedTime);
						pstmt.setString( 14, (request.header != null && StringUtils.hasText(request.header.getReturnCode())) ? request.header.getReturnCode() : "Na");
						pstmt.setString(15, "Na");
						// The response bytes are stored whole, at sequence 1, in the column
						// selected above.
						pstmt.setBinaryStream(16,new ByteArrayInputStream(message), message.length);

						// A failure here is logged by the catch below and is not retried.
						pstmt.executeUpdate();
					} catch (Exception e) {
						logger.error("request tran[{}/{}/{}/{}/{}/{}] image logging is failed.", new Object[] { 
								(request != null) ? request.nodeName : "Na", 
								(request != null) ? request.containerName : "Na", 
								(request != null) ? request.contextName : "Na",
								(request != null && request.application != null) ? request.application.getApplicationName() : "Na", 
								(request != null && request.service != null) ? request.service.getServiceName() : "Na",
								(request != null && request.serviceOperation != null) ? request.serviceOperation.getOperationName() : "Na", 
								e });
					} finally {
						if (pstmt != null) { try { pstmt.close(); } catch(Exception e) {} }
						if (con != null) { try { con.close(); } catch(Exception e) {} }
					}
				}
			}, Long.MAX_VALUE);
			
			// Returned once the Runnable is queued; the insert's outcome is only visible in the
			// logs.
			return true;
		} catch(ResourceTimedOutException te){
			logger.info("async ilog executor can not executed for time out",te);
			return false;
		} catch(RuntimeException re){
			// Other runtime failures from execute, such as a rejection by the executor, also give
			// false without writing anything.
			logger.info("async ilog executor can not executed.",re);
			return false; 
		}
	}
}
