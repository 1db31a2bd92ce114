package device.peripherals;

import android.util.Log;

import app.core.HubUtils;
import app.lannevex.AbstractDevice;
import comm.frame.Frame;
import messaging.ChannelException;
import messaging.MessageSender;
import messaging.NoNumberException;

public class Antenna extends AbstractDevice implements AntennaController {

    private String errorCode;
    private AntennaInfo antennaInfo = null;
    private AntennaController.AntennaStatus state = AntennaController.AntennaStatus.Ant_Unknown;
    private String name = "";
    private String model = "";
    private int signal = -1;
    private int quality = -1;

    public Antenna(MessageSender transport) {
        super(transport);
        enabled = true;
        errorCode = "";
    }

    private String toBandCode(int band) {
        switch (band) {
            case 1:
                return "01";
            case 2:
                return "02";
            case 4:
                return "04";
            case 8:
                return "08";
            case 16:
                return "16";
            case 32:
                return "32";
            case 64:
                return "64";
            default:
                return "99";
        }
    }

    private  void sendCommand(String command) throws ChannelException,NoNumberException {
        char[] preFrame=  HubUtils.buildPairFrame("5004", command, '\t');

        transport.send(preFrame);
    }

    @Override
    public void writeStatus(Frame packet) {
        String header = new String(packet.headerBytes());
        if ( header.equals("5010") ){
            antennaInfo = new AntennaInfo(packet);
        } else if( header.equals("5020") ){
            try {
                state = AntennaController.AntennaStatus.fromCode(packet.bodyBytes()[0]);
                if (state == AntennaController.AntennaStatus.Ant_Selecting
                        || state == AntennaController.AntennaStatus.Ant_SatFound
                        || state == AntennaController.AntennaStatus.Ant_Searching
                        || state == AntennaController.AntennaStatus.Ant_SatNotFound) {


                    try {
                        signal = Integer.parseInt(new String(packet.bodyBytes(), 1, 1));
                    }catch( Exception e ){
                        signal = 0;
                    }

                    try {
                        quality = Integer.parseInt(new String(packet.bodyBytes(), 2, 1));
                    } catch( Exception e ){
                        quality = 0;
                    }

                    try {
                        name = new String(packet.bodyBytes(), 3, 12).replace("#","");
                    } catch( Exception e ){
                        name = "";
                    }

                    try {
                        model = new String(packet.bodyBytes(), 15, 4).replace("#","");
                    } catch( Exception e ){
                        model = "";
                    }

                } else if (state == AntennaController.AntennaStatus.Ant_Error) {
                    errorCode = new String(packet.bodyBytes(), 1, 2);
                } else {
                    errorCode = "";
                    name = "";
                    model = "";
                    signal = 0;
                    quality = 0;
                }
            } catch (Exception e) {
                Log.e("Antenna", "updateWithPacket: " + e.getMessage());
                state = AntennaController.AntennaStatus.Ant_Unknown;
                errorCode = "";
                name = "";
                model = "";
                signal = -1;
                quality = -1;
            }
        }
    }

    @Override
    public String getSerialNumber() {return model;}

    @Override
    public String getName() {return name;}

    @Override
    public AntennaController.AntennaStatus getStatus() {return state;}

    @Override
    public AntennaInfo getTrackingData() {return antennaInfo;}

    @Override
    public void reset() {
        state = AntennaController.AntennaStatus.Ant_Unknown;
        name = "";
        model = "";
        signal = -1;
        quality = -1;
        errorCode = "";
    }

    @Override
    public void startParking() throws ChannelException,NoNumberException {
        char[] preFrame=  HubUtils.buildPairFrame("5003", "1", '\u0007');
        transport.send(preFrame);
    }

    @Override
    public void close() throws ChannelException,NoNumberException {
        char[] preFrame=  HubUtils.buildPairFrame("5003", "0", '\u0007');
        transport.send(preFrame);
    }

    @Override
    public void startSearch() throws ChannelException,NoNumberException {
        char[] preFrame=  HubUtils.buildPairFrame("5100", "", '\u0006');
        transport.send(preFrame);
    }

    @Override
    public void setElevation(int elev) throws ChannelException,NoNumberException {
        sendCommand(String.format("3%s", toBandCode(elev)));
    }

    @Override
    public void requestStatus() throws ChannelException,NoNumberException {
        char[] preFrame=  HubUtils.buildPairFrame("5200", "", '\u0006');
        transport.send(preFrame);
    }

    @Override
    public void setAzimuth(int azim) throws ChannelException,NoNumberException {
        sendCommand(String.format("1%s", toBandCode(azim)));
    }

    @Override
    public void setSatelliteSlot(int satteliteSlot) throws ChannelException,NoNumberException {
        sendCommand(String.format("4%s", toBandCode(satteliteSlot)));
    }

    @Override
    public void setMotorSpeed(int motorSpd)throws ChannelException,NoNumberException  {
        sendCommand(String.format("2%s", toBandCode(motorSpd)));
    }

    @Override
    public void cancel() throws ChannelException,NoNumberException {
        char[] preFrame=  HubUtils.buildPairFrame("5004", "001", '\t');
        transport.send(preFrame);
    }
}
