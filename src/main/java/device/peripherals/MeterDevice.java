package device.peripherals;

import app.core.HubUtils;
import app.lannevex.AbstractDevice;
import comm.frame.Frame;
import messaging.ChannelException;
import messaging.MessageSender;
import messaging.NoNumberException;

public class MeterDevice extends AbstractDevice implements MeterDevice2 {

    private MeterInfo info = null;
    private int count = 0;
    private float voltage = 0;
    private float current = 0;
    private int power = 0;

    public MeterDevice(MessageSender transport) {
        super(transport);
        enabled = true;
    }

    @Override
    public float getVoltage() {return this.voltage; }

    @Override
    public float getCurrent() { return this.current; }

    @Override
    public void refresh() throws ChannelException,NoNumberException {
        char[] preFrame=  HubUtils.buildPairFrame("8100", "", '\u0006');

        transport.send(preFrame);
    }

    @Override
    public void reset() {
        info = null;
        count = 0;
        voltage = 0;
        current = 0;
        power = 0;
    }

    @Override
    public void writeStatus(Frame packet) {
        String header = new String(packet.headerBytes());
        if ( header.equals("8010") ) {
            info = new MeterInfo(packet);
        } else if( header.equals("8020") ) {

            try {
                count = Integer.parseInt(new String(packet.bodyBytes(),2,3));
            } catch( Exception e ){
                count = 0;
            }

            try {
                voltage = Integer.parseInt(new String(packet.bodyBytes(),5,3)) / 10.0f;
            } catch( Exception e ){
                voltage = 0;
            }

            try {
                String polarity = new String(packet.bodyBytes(),8,1);
                current = (Integer.parseInt(new String(packet.bodyBytes(),9,4)))/10.0f;
                if( polarity.equals("D") ){
                    current *= -1;
                }
            } catch( Exception e ){
                current = 0;
            }

            try {
                String polarity2 = new String(packet.bodyBytes(),13,1);
                power = Integer.parseInt(new String(packet.bodyBytes(),14,2));
                if( polarity2.equals("N") ){
                    power *= -1;
                }
            } catch( Exception e ){
                power= 0;
            }

        }
    }

    @Override
    public int getErrorCode() {
        return count;
    }

    @Override
    public MeterInfo getSlot() {
        return info;
    }

    @Override
    public void requestStatus() throws ChannelException,NoNumberException {
        char[] plsRequestFrame = HubUtils.buildPairFrame("8200", "", '\u0006');
        transport.send(plsRequestFrame);
    }
}
