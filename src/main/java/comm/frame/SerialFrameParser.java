package comm.frame;

import java.util.Calendar;

/*
* ENG : Frames class to validate structure 
*/
public class SerialFrameParser implements FrameParser {
    private int bufferWriteIndex = 0;
    private int bufferReadIndex = 0;
    private int syncCount = 0;
    private int frameCount = 0;
    private ParseState state = ParseState.PK_Start;
    private char paramsLeft = 0;
    private int cmdDataLength = 0; // ENG : Frame body length
    private char checksum = 0; // ENG : Checksum
    private char cmdIndex = 0; // ENG : Command chars read so far
    private int frameStart = -1; // ENG : Frame begin  index 
    private long lastByteTime = 0L; // ENG : time the current frame started

    private FrameQueue frames = new FrameQueue();

    /*
    * ENG : buffer to receive incoming bytes
     */
    private char[] inBuffer = new char[1024];
    private char[] scratch = new char[1024];
    private char[] command = new char[4];



    /**
     * Feeds one char to the frame state machine and returns the new state. Layout: '$', length L
     * (6-126), four command chars, L-6 parameters, checksum, '\r'; L=6 is a bare command.
     */
    private ParseState advanceState(char character) {
        ParseState next = ParseState.PK_Error;
        switch (state) {
            case PK_Error:
            case PK_Start:
                paramsLeft = 0;
                checksum = 0;
                cmdIndex = 0;
                if (character == '$') {
                    next = ParseState.PK_Lenght;
                }
                else {
                    // Chars outside a frame are skipped without reporting PK_Error.
                    return state;
                }
                break;

            case PK_Lenght:
                // The checksum is an XOR over the length, command and parameter chars; '$' is not
                // included.
                checksum ^= character;
                paramsLeft = character;

                // 126 caps the parameters at 120 chars, which fits Frame's 122-char body.
                if (character < 6 || character > 126)
                    break;

                cmdDataLength = character - 6;
                next = ParseState.PK_Cmd;
                break;

            case PK_Cmd:
                checksum ^= character;
                command[cmdIndex++] = character;
                if (cmdIndex < 4) {
                    next = ParseState.PK_Cmd;
                    break;
                }

                // Falls through so the fourth command char also triggers the check, with
                // paramsLeft still equal to the length char.
                state = ParseState.PK_CmdCheck;
                // ENG : command complete, check it right away

            case PK_CmdCheck:
                if (matchesCommand(command, paramsLeft))
                    next = ParseState.PK_Param;
                break;

            case PK_Param:
                // paramsLeft counts down from L to 6, consuming L-6 parameter chars while staying
                // in PK_Param.
                if (paramsLeft > 6) {
                    checksum ^= character;
                    paramsLeft--;
                    return state;
                }

                if (paramsLeft != 6)
                    break;
                state = ParseState.PK_Crc;
                // ENG : parameters done, this char is the checksum

            case PK_Crc:
                if (character == checksum)
                    next = ParseState.PK_End;
                break;

            case PK_End:
                if (character == '\r')
                    next = ParseState.PK_EndOK;
                break;

            case PK_EndOK:
                // Reached only through parse's advanceState('0') after a frame; the char itself is
                // ignored.
                next = ParseState.PK_Start;
                break;

            default:
                break;
        }

        return state = next;

    }

    /**
     * Wall-clock time, so a system clock change can shorten or stretch the 500 ms timeout.
     */
    private long currentMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Accepts only the listed command/length pairs, where length is the raw length char; "3200"
     * must carry 6, meaning no parameters. Lengths reach 126 at most, so the byte cast keeps the
     * value.
     */
    private boolean matchesCommand(char[] cmd, char len) {
        boolean match = false;
        String given = new String(cmd);
        byte length = (byte) len;

        /*  ENG : Commands and lengths as follows. */

        if (given.equals("1010") && length == 16) match = true;

        if (given.equals("1020") && length == 11) match = true;

        if (given.equals("1030") && length == 11) match = true;

        if (given.equals("1050") && length == 126) match = true;

        if (given.equals("1070") && length == 26) match = true;

        if (given.equals("1090") && length == 28) match = true;

        if (given.equals("2010") && length == 72) match = true;

        if (given.equals("2020") && length == 9) match = true;

        if (given.equals("2030") && length == 9) match = true;

        if (given.equals("3010") && length == 66) match = true;

        if (given.equals("3200") && length == 6) match = true;

        if (given.equals("3500") && length == 6) match = true;

        if (given.equals("3030") && length == 11) match = true;

        if (given.equals("3040") && length == 28) match = true;

        if (given.equals("4100") && length == 6) match = true;

        if (given.equals("4030") && length == 28) match = true;

        if (given.equals("4040") && length == 28) match = true;

        if (given.equals("4050") && length == 6) match = true;

        if (given.equals("4070") && length == 126) match = true;

        if (given.equals("4080") && length == 8) match = true;

        if (given.equals("5010") && length == 14) match = true;

        if (given.equals("5020") && length == 25) match = true;

        if (given.equals("6010") && length == 14) match = true;

        if (given.equals("6020") && length == 17) match = true;

        if (given.equals("6060") && length == 16) match = true;

        if (given.equals("7020") && length == 14) match = true;

        if (given.equals("8010") && length == 14) match = true;

        if (given.equals("8020") && length == 22) match = true;

        if (given.equals("0010") && length == 16) match = true;

        if (given.equals("0030") && length == 14) match = true;

        if (given.equals("0040") && length == 56) match = true;

        if (given.equals("0050") && length == 88) match = true;

        if (given.equals("0080") && length == 33) match = true;

        if (given.equals("0090") && length == 11) match = true;

        if (given.equals("00E0") && length == 11) match = true;

        if (given.equals("00B0") && length == 28) match = true;

        if (given.equals("00N0") && length == 126) match = true;

        if (given.equals("00F0") && length == 26) match = true;

        if (given.equals("00R0") && length == 16) match = true;

        if (given.equals("00O0") && length == 12) match = true;

        if (given.equals("00P0") && length == 11) match = true;

        if (given.equals("00Q0") && length == 11) match = true;

        if (given.equals("0060") && length == 7) match = true;

        if (given.equals("0070") && length == 8) match = true;

        if (given.equals("F010") && length == 14) match = true;

        if (given.equals("F020") && length == 14) match = true;

        if (given.equals("F040") && length == 14) match = true;

        if (given.equals("F060") && length == 70) match = true;

        if (given.equals("F0Z0") && length == 18) match = true;

        return match;
    }

    private int readyFrameIndex() {
        if (frames.getWriteIndex() == frames.getReadIndex()) {
            return -1;
        }

        return frames.getReadIndex();
    }

    /**
     * Returns the slot after writeIndex, or -1 when taking it would make writeIndex equal
     * readIndex, which would read as empty.
     */
    private int nextWriteSlot() {
        int next = frames.getWriteIndex() + 1;

        if (next >= 25)
            next = 0;

        if (next == frames.getReadIndex())
            return -1;
        else
            return next;
    }

   /**
    * It copies the bytes from a buffer to a frame.
    * 
    * @param frameIndex  The index of the frame to copy to.
    * @param bodyIndex  The position in the frame (header first, then body) to copy to.
    * @param frameLenght The index in the input buffer to copy from.
    * @param toCopy The number of chars to copy.
    */
    private void copyFrame(int frameIndex, int bodyIndex, int frameLenght, int toCopy) {
        // A slot keeps its Frame across reuse and it is not cleared, so chars past a shorter
        // frame's length keep an earlier frame's values.
        Frame frame = frames.getFrames()[frameIndex];

        if (frame == null)
            frame = new Frame();

        frames.getFrames()[frameIndex] = frame;


        while (bodyIndex < 4 && toCopy > 0) {
            frame.getHeader()[bodyIndex++] = inBuffer[frameLenght++];
            toCopy--;
        }

        // Positions 0-3 go to the header and 4 on to the body, so starting at 6 writes body[2];
        // chars past 122 are dropped.
        bodyIndex -= 4;

        while (bodyIndex < 122 && toCopy > 0) {
            frame.getBody()[bodyIndex++] = inBuffer[frameLenght++];
            toCopy--;
        }

    }

    /**
     * It pushes a character to the buffer at the write index, and then increments the write index. If the
     * write index reaches the buffer size, it wraps around to the beginning of the buffer
     * 
     * @param character {char} - The character to be pushed onto the buffer.
     */
    @Override
    public void push(char character) {
        inBuffer[bufferWriteIndex] = character;

        if (++bufferWriteIndex >= 1024)
            bufferWriteIndex = 0;
    }

/**
 * If the read index is not -1, then there is a frame available
 * 
 * @return true if a frame is ready to be read.
 */
    @Override
    public boolean hasFrame() {
        return readyFrameIndex() >= 0;
    }

    /**
     * It moves the read pointer to the next frame in the queue
     */
    @Override
    public void releaseFrame() {
        // With an empty queue this does nothing, so readIndex never passes writeIndex.
        if (frames.getWriteIndex() == frames.getReadIndex()) {
            return;
        }

        FrameQueue fq;
        int newReadIndex;

        if (1 + frames.getReadIndex() >= 25) {
            fq = frames;
            newReadIndex = 0;
        }
        else {
            fq = frames;
            newReadIndex = frames.getReadIndex() + 1;
        }

        fq.setReadIndex(newReadIndex);
    }

    /**
     * It parses the buffered input into frames.
     * 
     */
    @Override
    public void parse() {
        // Scans from bufferReadIndex to bufferWriteIndex, in two passes when the buffer has
        // wrapped, and queues each frame's command and parameter chars, never its '$', length,
        // checksum or '\r'.
        int target;
        boolean frameCompleted = false;

        if (bufferReadIndex == bufferWriteIndex) {
            return;
        }

        // ENG : the write index has wrapped, read up to the end of the buffer first
        if (bufferReadIndex > bufferWriteIndex) {
            while (bufferReadIndex < 1024) {
                switch (advanceState(inBuffer[bufferReadIndex])) {
                    case PK_Error:
                        if (frameStart >= 0) {
                            // Rewind into the abandoned frame so a '$' inside it can still start a
                            // new frame; the increment below resumes right after its '$'.
                            bufferReadIndex = frameStart;
                            frameStart = -1;
                        }
                        break;
                    case PK_Lenght:
                        // PK_Lenght is returned on the '$' itself, so frameStart points at '$' and
                        // the length char is at frameStart+1.
                        frameStart = bufferReadIndex;
                        lastByteTime = currentMillis();
                        break;

                    case PK_EndOK:
                        // With the queue full the frame is dropped, but the parser still resets
                        // below.
                        if (nextWriteSlot() >= 0) {
                            // bufferReadIndex is at '\r'. With '$' at s and length L, '\r' is at
                            // s+L+1, so L-2 chars from s+2 are copied; L=16 gives 4 header and 10
                            // body chars.
                            copyFrame(frames.getWriteIndex(), 0, frameStart + 2, (bufferReadIndex - frameStart - 2) - 1);
                            frames.setWriteIndex(nextWriteSlot());
                        }

                        // Leaves PK_EndOK so the next char can start a frame.
                        advanceState('0');
                        frameStart = -1;
                        frameCompleted = true;
                        break;

                    default:
                        break;
                }

                bufferReadIndex++;
            }

            bufferReadIndex = 0;
        }

        while (bufferReadIndex < bufferWriteIndex) {
            switch (advanceState(inBuffer[bufferReadIndex])) {
                case PK_Error:
                    if (frameStart >= 0) {
                        bufferReadIndex = frameStart;
                        frameStart = -1;
                    }

                    break;
                case PK_Lenght:
                    frameStart = bufferReadIndex;
                    lastByteTime = currentMillis();
                    break;
                case PK_EndOK:
                    // '$' lies before the wrap point, so the frame runs up to index 1023 and
                    // continues from 0.
                    if (frameStart > bufferReadIndex) {
                        if (nextWriteSlot() >= 0) {
                            if (1024 - frameStart - 2 > 0) {
                                // Example: '$' at 1020 and '\r' at 5 give L=8; two chars come from
                                // 1022-1023 and four from 0-3 to positions 2-5, with the checksum
                                // at 4. With '\r' at 0 the checksum sits at 1023, hence the extra
                                // -1.
                                target = bufferReadIndex == 0 ? (1024 - frameStart - 2) - 1 : 1024 - frameStart - 2;
                                copyFrame(frames.getWriteIndex(), 0, frameStart + 2, target);
                            }

                            // Skipped when only the checksum, or nothing, lies between the wrap
                            // and '\r'. With '$' at 1023 the length char is at 0 and the copy
                            // starts at 1.
                            int from = frameStart == 1023 ? 1 : 0;
                            if (bufferReadIndex - 1 - from > 0) {
                                copyFrame(frames.getWriteIndex(), 1024 - frameStart - 2 + from, from, bufferReadIndex - 1 - from);
                            }

                            frames.setWriteIndex(nextWriteSlot());
                        }
                    }
                    else {
                        if (nextWriteSlot() >= 0) {
                            copyFrame(frames.getWriteIndex(), 0, frameStart + 2, (bufferReadIndex - frameStart - 2) - 1);
                            frames.setWriteIndex(nextWriteSlot());
                        }
                    }

                    advanceState('0');
                    frameStart = -1;

                    // Set even when the frame was dropped for a full queue; it only suppresses the
                    // timeout check below.
                    frameCompleted = true;
                    break;

                default:
                    break;

            }

            bufferReadIndex++;
        }

        // ENG : drop a frame that has not completed within 500 ms
        if (!frameCompleted && frameStart >= 0 && currentMillis() - lastByteTime > 500) {
            bufferReadIndex = frameStart + 1;
            frameStart = -1;
            state = ParseState.PK_Start;
        }
    }

    @Override
    public Frame currentFrame() {
        int index = readyFrameIndex();

        // Index is -1 when the queue is empty, which throws ArrayIndexOutOfBoundsException, so
        // check hasFrame first.
        return frames.getFrames()[index];
    }
}
