package device.peripherals;

import android.util.Log;

import app.AppContext;
import app.core.HubUtils;
import app.lannevex.AbstractDevice;
import comm.frame.Frame;
import messaging.ChannelException;
import messaging.MessageSender;
import messaging.NoNumberException;

import java.util.Locale;

public class AirConditioner extends AbstractDevice implements AirConditioner2 {

    private int temperature;
    private int setpoint;
    private AcFanSpeed fanSpeed;
    private AcMode mode;

    public AirConditioner(MessageSender transport) {
        super(transport);
        enabled = true;
        mode = AcMode.AC_Off; 
        fanSpeed = AirConditioner.AcFanSpeed.AC_Fan_Low;
        temperature = 0;
        setpoint = 24;
    }

    @Override
    public AcMode getMode() {
        return mode;
    }

    @Override
    public int getSetpoint() {
        return setpoint;
    }

    @Override
    public int getRoomTemperature() {
        return temperature;
    }

    @Override
    public void setFanLevel(int level) throws ChannelException, NoNumberException {
        char[] frame = HubUtils.buildPairFrame("7003", String.format(Locale.ENGLISH, "%02d%s", level, "470000"), '\u000e');
        if( ((AppContext)AppContext.getControllerProvider().getController()).getHubController().isAutoReconnect() ){
            transport.send(frame);
        } else {
            transport.sendTo(frame, level+"");
        }
    }

    @Override
    public void reset() {
        mode = AcMode.AC_Off;
        fanSpeed = AcFanSpeed.AC_Fan_Low;
        temperature = 0;
        setpoint = 24;
    }

    @Override
    public void powerOff() throws ChannelException, NoNumberException {
        char[] frame = HubUtils.buildPairFrame("7003", "24400000", '\u000e');
        transport.send(frame);
    }

    @Override
    public void writeStatus(Frame packet) {
        if (new String(packet.headerBytes()).equals("7020")) {
            try {
                try {
                    temperature = Integer.parseInt(new String(packet.bodyBytes(),0,2));
                } catch (Exception e) {
                    temperature = 0;
                }
                try {
                    setpoint = Integer.parseInt(new String(packet.bodyBytes(),2,2));
                } catch ( Exception e ){
                    setpoint = 0;
                }
                fanSpeed = AcFanSpeed.fromCode(packet.bodyBytes()[4]);
                mode = AcMode.fromCode(packet.bodyBytes()[5]);
            } catch (Exception e) {
                Log.e("AirConditioner", "updateWithPacket: " + e.getMessage());
                mode = AcMode.AC_Off; 
                fanSpeed = AcFanSpeed.AC_Fan_Low;
                temperature = 0;
                setpoint = 24;
            }
        }
    }

    @Override
    public void requestStatus() throws ChannelException, NoNumberException {
        char[] requestFrame = HubUtils.buildPairFrame("7200", "", '\u0006');
        transport.send(requestFrame);
    }
}
