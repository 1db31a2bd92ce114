/*
 * Hands raw bytes or chars directly to the AppContext controller's send methods; MessageSenderImpl
 * uses it for the BLE path.
 */
package messaging;

class BridgeWriter {

    void writeBytes(byte[] bytes) {
        ((app.AppContext) app.AppContext.getControllerProvider().getController()).sendBytes(bytes);
    }
    void writeChars(char[] chars) {
        ((app.AppContext) app.AppContext.getControllerProvider().getController()).sendChars(chars);
    }
}
