/*
 * Copies a frame body and decodes it by position: char 0 into a Command, char 1 into a Result,
 * char 2 as a code, and chars 3 and 4 as a length. Unmatched command bytes become Command.Unknown.
 * Any result byte other than the Busy or Ok value becomes Result.Err.
 */
package packet;

import comm.frame.Frame;

public class Reply {
    private char[] data;
    /**
     * Copying the body keeps this reply independent of the frame's array. The getters index it
     * without bounds checks, so a body shorter than five chars throws on getLength.
     */
    public Reply(Frame frame) {
        // get body data from frame
        char[] body = frame.getBody();
        data = new char[body.length];
        System.arraycopy(body, 0, data, 0, body.length);
    }
    public Command getCommand() {
        // Narrowing to byte keeps only the low eight bits, so a char above 0xFF is matched by its
        // low byte.
        return Command.fromCode((byte)data[0]);
    }
    public Result getResult() {
        return Result.fromCode((byte)data[1]);
    }
    public int getCode() {
        return data[2];
    }
    public byte getCodeByte() {
        return (byte)data[2];
    }
    public int getLength() {
        // little-endian 16-bit value, signed high byte
        return ((byte)data[4] << 8) + ((byte)data[3] & 0xFF);
    }
    public enum Result {
        Ok((byte)0x38),
        Err((byte)0xE3),
        Busy((byte)0xB9);

        private byte code;
        Result(byte value) {
            code = value;
        }
        /**
         * Only 0xB9 and 0x38 are matched; 0xE3 and every other byte fall to the default and yield
         * Err.
         */
        public static Result fromCode(byte code) {
            try {
                switch(code) {
                    case (byte)0xB9: return Busy;
                    case (byte)0x38: return Ok;
                    default: return Err;
                }
            } catch(Exception ex) {
                return Err;
            }
        }
    }
    public enum Command {
        Unknown((byte)0x00),
        Erase_App((byte)0xA2),
        Clear_Buff((byte)0xA3),
        Get_Buff_CRC((byte)0xA4),
        Prog_Page((byte)0xA5),
        Erase_Page((byte)0xA6),
        Erase_Area((byte)0xA7),
        Get_Area_CRC((byte)0xA8),
        Set_Wrp((byte)0xA9),
        Get_Wpr((byte)0xAA);

        private byte code;
        Command(byte code) {
            this.code = code;
        }
        /**
         * Bytes 0xA2 through 0xAA map to their constants; 0x00 and any other byte give Unknown.
         */
        public static Command fromCode(byte code) {
            try {
                switch(code) {
                    case (byte)0xA2: return Erase_App;
                    case (byte)0xA3: return Clear_Buff;
                    case (byte)0xA4: return Get_Buff_CRC;
                    case (byte)0xA5: return Prog_Page;
                    case (byte)0xA6: return Erase_Page;
                    case (byte)0xA7: return Erase_Area;
                    case (byte)0xA8: return Get_Area_CRC;
                    case (byte)0xA9: return Set_Wrp;
                    case (byte)0xAA: return Get_Wpr;
                    default: return Unknown;
                }
            } catch(Exception ex) {
                return Unknown;
            }
        }
    }
}
