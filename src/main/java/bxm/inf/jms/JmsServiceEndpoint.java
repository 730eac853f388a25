package bxm.inf.jms;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.springframework.jms.listener.SessionAwareMessageListener;

/**
 * A JMS listener. A message with a JMSReplyTo goes to onMessageReply with a new BytesMessage,
 * which is then sent to the JMSReplyTo correlated by the request's message id; any other message
 * goes to onMessageNoReply.
 */
public abstract class JmsServiceEndpoint implements SessionAwareMessageListener<Message> {

	/**
	 * The string property that carries the sender's address.
	 */
	public static final String REMOTE_ADDR_PROPERTYNAME = "REMOTE_ADDR";

	public abstract void onMessageNoReply(Message request);

	public abstract void onMessageReply(Message request, Message response);

	@Override
	public void onMessage(Message message, Session session) throws JMSException {
		Destination replyTo = message.getJMSReplyTo();
		if(replyTo == null) {
			onMessageNoReply(message);
			return;
		}
		BytesMessage reply = session.createBytesMessage();
		onMessageReply(message, reply);
		reply.setJMSCorrelationID(message.getJMSMessageID());
		MessageProducer producer = session.createProducer(replyTo);
		try {
			producer.send(reply);
		} finally {
			producer.close();
		}
	}
}
