package device.peripherals;

import android.util.Log;

import app.AppContext;
import app.core.HubUtils;
import app.core.LocalizedStringParser;
import app.lannevex.AbstractDevice;
import app.lannevex.WrappedDeviceException;
import comm.frame.Frame;
import messaging.ChannelException;
import messaging.MessageSender;
import messaging.NoNumberException;

public class Generator extends AbstractDevice implements GeneratorController {

    private AppContext controller;
    private GeneratorInfo generatorInfo = null;
    private float current = 0;
    private float voltage = 0;
    private char[] statusBits;

    public Generator(MessageSender transport) {
        super(transport);
        controller = (AppContext) AppContext.getControllerProvider().getController();
        enabled = true;
        this.generatorInfo = null;
        current = 0;
        voltage = 0;
        statusBits = new char[]{'0','0','0','0','0','0','0','0','0','0','0'};
    }

    @Override
    public GeneratorController.GeneratorStatus getStatus() {
        return GeneratorStatus.fromCode(statusBits[0]);
    }

    @Override
    public GeneratorInfo getLoginResponse() {
        return this.generatorInfo;
    }

    @Override
    public float getFuelLevel() {
        try {
            return Float.parseFloat(new String(statusBits, 3, 3)) / 10f;
        } catch( Exception e ){
            return 0f;
        }
    }

    @Override
    public void refresh() throws ChannelException,NoNumberException {
        char[] requestFrame = HubUtils.buildPairFrame("6100", "", '\u0006');

        transport.send(requestFrame);
    }

    @Override
    public void start() throws ChannelException,NoNumberException {
        char[] preFrame=  HubUtils.buildPairFrame("6003", "1", '\u0007');

        transport.send(preFrame);
    }

    @Override
    public void stop() throws ChannelException,NoNumberException {
        char[] preFrame=  HubUtils.buildPairFrame("6003", "0", '\u0007');

        transport.send(preFrame);
    }

    @Override
    public void setAutoMode(boolean mode) throws ChannelException,NoNumberException {
        char[] preFrame=  HubUtils.buildPairFrame("6004", mode ? "1" : "0", '\u0007');
        transport.send(preFrame);
    }

    @Override
    public boolean isRunning() throws WrappedDeviceException {
        try {
            return Integer.parseInt(new String(statusBits, 1, 1)) == 1;
        } catch (Exception e) {
            LocalizedStringParser strings = controller.getHubController().getLocalizations();
            throw new WrappedDeviceException(strings.getString("err_gen_auto_value_invalid"),e);
        }
    }

    @Override
    public void reset() {
        this.generatorInfo = null;
        current = 0;
        voltage = 0;
        statusBits = new char[]{'0','0','0','0','0','0','0','0','0','0','0'};
    }

    @Override
    public void writeStatus(Frame packet) {
        String header = new String(packet.headerBytes());
        if( header.equals("6010") ){
            generatorInfo = new GeneratorInfo(packet);
        } else if( header.equals("6020") ){
            char[] bytes  = packet.getBody();
            statusBits = new char[bytes.length];
            System.arraycopy(bytes, 0, statusBits, 0, bytes.length);
        } else if( header.equals("6060") ){
            try {
                voltage = Float.parseFloat(new String(packet.bodyBytes(), 0, 5)) / 10.0f;
                current = Float.parseFloat(new String(packet.bodyBytes(), 5, 5)) / 10.0f;
            } catch( Exception e ){
                Log.e("Generator","updateWithPacket: "+e.getMessage());
                current = 0;
                voltage = 0;
            }
        }
    }

    @Override
    public void requestStatus() throws ChannelException,NoNumberException {
        char[] plsRequestFrame = HubUtils.buildPairFrame("6200", "", '\u0006');

        transport.send(plsRequestFrame);
    }

}
