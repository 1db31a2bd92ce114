package satellitedata;

/**
 * Thrown when a response cannot be parsed or does not report success.
 */
public class ProtocolException extends Exception{}
