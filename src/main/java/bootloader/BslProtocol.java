/*
 * Turns Intel HEX text into bootloader packets sent through a BslPort. eraseFlash erases the flash
 * segments the file reaches, programFile streams the file's data as 256-byte blocks framed by
 * address commands and password packets, and readHexImage builds an in-memory image without
 * sending anything. The flash steps sleep 70 ms between isBusy polls and report a timeout code
 * when the poll count runs out. The port's state steers control: a step stops once getState
 * reports Error, and a run that ends without Error sets End or Erased and closes the port.
 * parseHexValue decodes every hex field.
 */
package bootloader;

import app.bootloader.BootloaderSession;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Packet builders and flash steps. Each step sends a packet, then polls the port until isBusy
 * turns false or the wait runs out.
 */
public abstract class BslProtocol {
    /**
     * Sends the file as regions. An address command (type 0x00) opens each 256-aligned region,
     * 264-byte data packets carry its bytes, and a password packet closes it, either before the
     * next address command or after the last line. Each send waits for up to 200 polls 70 ms
     * apart, about 14 s. A timeout reports ERROR_BSL_DL_TOUT and leaves the read loop. Any
     * exception is reported as ERROR_HEXFILE, including a line too short for the field offsets or
     * an interrupted sleep.
     */
    public static void programFile(BslPort port, InputStream hexStream) {
        byte[] buffer = new byte[80];
        // dataStore collects the current region's bytes, including leading alignment zeros and gap
        // padding. Only its first 256 bytes go out per packet; any rest is shifted to the front.
        byte[] dataStore = new byte[1024];
        byte[] dataBlock = new byte[256];
        Command command = new Command();
        DataBlock dataStruct = new DataBlock();

        for (int i = 0; i < 80; i++) buffer[i] = 0;
        for (int i = 0; i < 1024; i++) dataStore[i] = 0;
        for (int i = 0; i < 256; i++) dataBlock[i] = 0;
        // dataStruct.data points at dataBlock, so copying into dataBlock before sendDataPacket
        // sets the payload.
        dataStruct.data = dataBlock;
        // blockNumber stays 1 for every data packet of the run, since nothing here changes it.
        dataStruct.blockNumber = 1;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(hexStream));

            boolean firstBlock = true;
            // blockAddress is the 256-aligned start of the region being filled, and
            // nextBlockAddress is the window after the last block sent. baseAddress holds the
            // current record's full 32-bit address.
            int blockAddress = 0;
            int blockSize = 0;
            int lastAddress = 0;
            int baseAddress = 0;
            int nextBlockAddress = 0;
            // Set by a type-4 record and cleared by the next data record. It tells that record not
            // to pad from values left by the type-4 line.
            boolean extendedAddressSet = false;
            int bytesInBuffer = 0;
            int bufferIndex = 0;

            String line;
            while ((line = reader.readLine()) != null) {
                byte[] bytes = line.getBytes();

                // lastBlockSize keeps the previous line's byte count, whatever that line's type,
                // for the gap check below.
                int lastBlockSize = blockSize;
                // Fields follow the Intel HEX layout: ':' at index 0, byte count at 1, 16-bit
                // address at 3, record type at 7, and data from 9.
                blockSize = parseHexValue(bytes, 1, 2);
                int recordAddress = parseHexValue(bytes, 3, 4);
                int type = parseHexValue(bytes, 7, 2);

                // A type-4 record supplies the upper 16 address bits, which apply to the data
                // records that follow it.
                if (type == 4) {
                    baseAddress = parseHexValue(bytes, 9, 4);
                    // An upper half of 0x0800 is moved to 0x0C00, the base the segment maps start
                    // at, so 0x08001234 becomes 0x0C001234.
                    if (baseAddress == 0x0800) baseAddress += 0x0400;
                    baseAddress <<= 16;
                    baseAddress &= 0xFFFF0000;
                    extendedAddressSet = true;
                }

                if (type == 0) {
                    // Puts the record's 16-bit address under the current upper half; for example,
                    // upper 0x0C000000 and address 0x4010 give 0x0C004010.
                    baseAddress = baseAddress & 0xFFFF0000 | recordAddress & 0xFFFF;

                    int remainder;
                    int currentBlockAddress;
                    // A jump of 512 bytes or more starts a new 256-byte aligned block
                    if (baseAddress - blockAddress >= 512) {
                        if (!firstBlock) {
                            // Pending bytes go out whenever any are buffered, or when no type-4
                            // record came just before; they are zero-padded to 256 bytes.
                            if (!extendedAddressSet || bytesInBuffer > 0) {
                                for (int i = 0; i < bytesInBuffer; i++) dataBlock[i] = dataStore[i];

                                for (int i = bytesInBuffer; i < 256; i++) dataBlock[i] = 0;

                                sendDataPacket(port, dataStruct, true);

                                boolean success = false;
                                for (int i = 0; i < 200; i++) {
                                    Thread.sleep(70);
                                    if (!port.isBusy()) {
                                        success = true;
                                        break;
                                    }
                                }
                                if (!success) {
                                    port.reportError(ErrorCode.ERROR_BSL_DL_TOUT);
                                    break;
                                }
                                // The port can be in Error even after isBusy turns false; stop
                                // without sending more.
                                if (port.getState() == BootloaderSession.BootState.Error)
                                    break;
                            }
                            // The password packet is sent even when no data packet went out just
                            // above, that is, when a type-4 record came just before and nothing
                            // was buffered.
                            sendPasswordPacket(port, true);
                            boolean passwordSuccess = false;
                            for (int i = 0; i < 200; i++) {
                                Thread.sleep(70);
                                if (!port.isBusy()) {
                                    passwordSuccess = true;
                                    break;
                                }
                            }
                            if (!passwordSuccess) {
                                port.reportError(ErrorCode.ERROR_BSL_DL_TOUT);
                                break;
                            }
                            if (port.getState() == BootloaderSession.BootState.Error)
                                break;
                        }

                        // Aligns the region start down to 256 bytes: 0x0C004010 gives remainder
                        // 0x10 and blockAddress 0x0C004000.
                        remainder = baseAddress & 0xFF;
                        if (remainder != 0) baseAddress -= remainder;
                        blockAddress = baseAddress;

                        // Only type and address are set, so the address command carries length 0
                        // from the freshly made Command.
                        command.type = 0x00;
                        command.address = blockAddress;
                        sendCommandPacket(port, command, true);

                        boolean cmdSuccess = false;
                        for (int i = 0; i < 200; i++) {
                            Thread.sleep(70);
                            if (!port.isBusy()) {
                                cmdSuccess = true;
                                break;
                            }
                        }
                        if (!cmdSuccess) {
                            port.reportError(ErrorCode.ERROR_BSL_DL_TOUT);
                            break;
                        }

                        if (port.getState() == BootloaderSession.BootState.Error)
                            break;

                        // The remainder is prefilled as zeros so the record's first byte lands at
                        // its offset inside the block; with remainder 0x10 the data starts at
                        // dataStore[16].
                        if (remainder != 0) {
                            bytesInBuffer = 0;
                            bufferIndex = 0;
                            for (int i = 0; i < remainder; i++) {
                                dataStore[bufferIndex] = 0;
                                bytesInBuffer++;
                                bufferIndex++;
                            }
                        } else {
                            bytesInBuffer = 0;
                            bufferIndex = 0;
                        }
                        // Pointing lastAddress and lastBlockSize at this record makes the gap
                        // check below pad nothing, because the alignment zeros already place the
                        // data.
                        lastBlockSize = blockSize;
                        baseAddress = blockAddress;
                        firstBlock = false;
                        lastAddress = recordAddress;
                        currentBlockAddress = baseAddress;
                    } else {
                        // The record is within range of the current region. blockAddress takes the
                        // window after the last sent block, and currentBlockAddress keeps the old
                        // value so it can be restored if no block goes out.
                        remainder = 0;
                        currentBlockAddress = blockAddress;
                        blockAddress = nextBlockAddress;
                    }

                    // Right after a type-4 line, lastAddress and lastBlockSize describe that line
                    // rather than data. They are reset to this record so no padding is computed
                    // from them.
                    if (extendedAddressSet) {
                        lastAddress = recordAddress;
                        lastBlockSize = blockSize;
                        extendedAddressSet = false;
                    }

                    // Zero-pads from the end of the previous record to this one. A record at
                    // 0x0010 with 16 bytes followed by one at 0x0030 adds 16 zeros; only the
                    // 16-bit addresses are compared.
                    int filledBytes = lastAddress + lastBlockSize;

                    while (filledBytes < recordAddress) {
                        dataStore[bufferIndex] = 0;
                        bytesInBuffer++;
                        filledBytes++;
                        bufferIndex++;
                    }

                    // Decodes blockSize byte pairs from index 9 into dataStore; bytesInBuffer is
                    // raised afterwards in one step.
                    for (int i = 0; i < blockSize; i++) {
                        int value = parseHexValue(bytes, 9 + i * 2, 2);
                        dataStore[bufferIndex] = (byte) (value & 0xFF);
                        bufferIndex++;
                    }

                    bytesInBuffer += blockSize;

                    // At most one 256-byte packet goes out per record. For example, 250 buffered
                    // bytes plus a 16-byte record make 266, so 256 are sent and 10 stay.
                    if (bytesInBuffer >= 256) {
                        for (int i = 0; i < 256; i++) dataBlock[i] = dataStore[i];

                        sendDataPacket(port, dataStruct, true);

                        boolean success = false;
                        for (int i = 0; i < 200; i++) {
                            Thread.sleep(70);
                            if (!port.isBusy()) {
                                success = true;
                                break;
                            }
                        }
                        if (!success) {
                            port.reportError(ErrorCode.ERROR_BSL_DL_TOUT);
                            break;
                        }
                        if (port.getState() == BootloaderSession.BootState.Error)
                            break;

                        // The next in-range record moves blockAddress to this value. The leftover
                        // bytes are then shifted to the front, so with 10 left both bytesInBuffer
                        // and bufferIndex end at 10.
                        nextBlockAddress = blockAddress + 256;
                        bytesInBuffer -= 256;
                        bufferIndex = 0;
                        for (int i = 0; i < bytesInBuffer; i++) {
                            dataStore[bufferIndex] = dataStore[i + 256];
                            bufferIndex++;
                        }
                    } else {
                        // No block was sent, so blockAddress is restored and the advanced window
                        // is kept in nextBlockAddress for the next in-range record.
                        nextBlockAddress = blockAddress;
                        blockAddress = currentBlockAddress;
                    }
                }
                port.flush();
                // lastAddress is updated after every line, including type-4 and end records, which
                // is why the type-4 reset above is needed.
                lastAddress = recordAddress;
            }

            // Sends the last partial block zero-padded to 256 bytes, unless the port already
            // reports Error.
            if (bytesInBuffer > 0) {
                for (int i = 0; i < bytesInBuffer; i++) dataBlock[i] = dataStore[i];

                while (bytesInBuffer < 256) {
                    dataBlock[bytesInBuffer] = 0;
                    bytesInBuffer++;
                }

                if (port.getState() != BootloaderSession.BootState.Error) {
                    sendDataPacket(port, dataStruct, true);
                    boolean success = false;
                    for (int i = 0; i < 200; i++) {
                        Thread.sleep(70);
                        if (!port.isBusy()) {
                            success = true;
                            break;
                        }
                    }
                    if (!success) {
                        port.reportError(ErrorCode.ERROR_BSL_DL_TOUT);
                    }
                }
            }

            // The final password packet closes the last region. End is set and the port closed
            // only when no step left the port in Error.
            if (port.getState() != BootloaderSession.BootState.Error) {
                sendPasswordPacket(port, true);

                boolean success = false;
                for (int i = 0; i < 200; i++) {
                    Thread.sleep(70);
                    if (!port.isBusy()) {
                        success = true;
                        break;
                    }
                }
                if (!success) {
                    port.reportError(ErrorCode.ERROR_BSL_DL_TOUT);
                }
            }

            port.flush();
            reader.close();

            if (port.getState() != BootloaderSession.BootState.Error) {
                port.setState(BootloaderSession.BootState.End);
                port.close();
            }
        } catch (Exception e) {
            port.reportError(ErrorCode.ERROR_HEXFILE);
        }
    }

    /**
     * Reads the whole stream first to find where the last data record ends. It then erases
     * segments of MemoryMap.fullSegmentMap in order with command type 0x03 (segment address and
     * size) while a segment starts at or below that end. Example: last data at 0x0C005000 with 16
     * bytes ends at 0x0C005010, so 0x0C000000 and 0x0C004000 are erased and 0x0C008000 is not.
     * With no data or type-4 records the end is 0, nothing is erased, and Erased is still set if
     * the port is not in Error.
     */
    public static void eraseFlash(BslPort port, InputStream hexStream) {
        MemoryMap.Segment[] segments = MemoryMap.fullSegmentMap;
        int segmentIndex = 0;
        MemoryMap.Segment currentSegment = segments[segmentIndex];
        Command command = new Command();

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(hexStream));

            int highestAddress = 0;
            int byteCount = 0;
            String line;

            while ((line = reader.readLine()) != null) {
                byte[] bytes = line.getBytes();
                int recordCount = parseHexValue(bytes, 1, 2);
                int lowBits = parseHexValue(bytes, 3, 4);
                int recordType = parseHexValue(bytes, 7, 2);
                if (recordType == 4) {
                    int upperBits = parseHexValue(bytes, 9, 4);
                    // Uses the same 0x0800-to-0x0C00 remap as programFile, so file addresses line
                    // up with the segment map.
                    if (upperBits == 0x0800) upperBits += 0x0400;
                    highestAddress = (upperBits & 0xFFFF) << 16;
                }
                // Overwritten on every data line, so after the loop it holds the last data line's
                // 16-bit address under the latest type-4 upper half. byteCount is the last data
                // line's count.
                if (recordType == 0) {
                    highestAddress = (highestAddress & 0xFFFF0000) | (lowBits & 0xFFFF);
                    byteCount = recordCount;
                }
            }

            reader.close();

            boolean success = true;

            // The zero-address terminator ends the loop after the last real segment, so
            // segments[segmentIndex] never reads past the array.
            while (currentSegment.address > 0 && currentSegment.address <= highestAddress + byteCount) {
                command.type = 0x03;
                command.address = currentSegment.address;
                command.length = currentSegment.size;

                sendCommandPacket(port, command, true);

                port.flush();

                success = false;
                // Wait up to 100 * 70 ms for the segment erase
                for (int i = 0; i < 100; i++) {
                    Thread.sleep(70);
                    if (!port.isBusy()) {
                        success = true;
                        break;
                    }
                }

                if (!success) {
                    // A timeout reports ERROR_BSL_ERASE_TOUT and no further segments are erased.
                    port.reportError(ErrorCode.ERROR_BSL_ERASE_TOUT);
                    break;
                }

                if (port.getState() == BootloaderSession.BootState.Error)
                    break;

                segmentIndex++;
                currentSegment = segments[segmentIndex];
            }

            if (port.getState() != BootloaderSession.BootState.Error) {
                port.setState(BootloaderSession.BootState.Erased);
                port.close();
            }
        } catch (Exception e) {
            // Any exception is reported as ERROR_HEXFILE, such as a short line or an interrupted
            // sleep, even when some segments were already erased.
            port.reportError(ErrorCode.ERROR_HEXFILE);
        }
    }

    /**
     * Builds the 16-byte password packet from header 0x02 and zeros. The XOR of zeros leaves the
     * checksum byte 0, so the whole packet is 0x02 followed by 15 zero bytes.
     */
    private static void sendPasswordPacket(BslPort port, boolean waitForResponse) {
        byte checxkSum = 0;
        byte[] bytes = new byte[16];
        bytes[0] = (byte) 0x02;
        for (int i = 1; i < 15; i++) {
            bytes[i] = 0;
            checxkSum ^= 0;
        }
        bytes[15] = checxkSum;
        port.sendPacket(bytes, waitForResponse);
    }

    /**
     * Builds the 264-byte data packet: header 0x01, the block number's low byte, 256 payload bytes
     * from block.data, five zero bytes, and an XOR checksum over bytes 1 to 262, which excludes
     * the header. block.data must hold at least 256 bytes.
     */
    private static void sendDataPacket(BslPort port, DataBlock block, boolean waitForResponse) {
        byte checxkSum = 0;
        byte[] bytes = new byte[264];
        bytes[0] = (byte) 0x01;
        bytes[1] = (byte) block.blockNumber;

        for (int i = 0; i < 256; i++) {
            bytes[i + 2] = block.data[i];
        }

        for (int i = 258; i < 263; i++) {
            bytes[i] = 0;
        }

        for (int i = 1; i < 263; i++) {
            checxkSum ^= bytes[i];
        }
        bytes[263] = checxkSum;
        port.sendPacket(bytes, waitForResponse);
    }

    /**
     * Builds the 16-byte command packet: header 0x00, the type, a 32-bit address and length
     * big-endian in bytes 2-9, zeros in 10-14, and the XOR of bytes 1-14 in byte 15. Address
     * 0x0C004000 goes out as 0C 00 40 00.
     */
    public static void sendCommandPacket(BslPort port, Command command, boolean waitForResponse) {
        byte[] bytes = new byte[16];
        byte checxkSum = 0;

        bytes[0] = 0x00;
        bytes[1] = (byte) command.type;
        int address = command.address;
        // The arithmetic shift may sign-extend, but the byte cast keeps only the low 8 bits, so
        // each field byte is exact.
        bytes[2] = (byte) ((address & 0xFF000000) >> 24);
        bytes[3] = (byte) ((address & 0x00FF0000) >> 16);
        bytes[4] = (byte) ((address & 0x0000FF00) >> 8);
        bytes[5] = (byte) (address & 0x000000FF);
        int length = command.length;
        bytes[6] = (byte) ((length & 0xFF000000) >> 24);
        bytes[7] = (byte) ((length & 0x00FF0000) >> 16);
        bytes[8] = (byte) ((length & 0x0000FF00) >> 8);
        bytes[9] = (byte) (length & 0x000000FF);
        bytes[10] = (byte) 0;
        bytes[11] = (byte) 0;
        bytes[12] = (byte) 0;
        bytes[13] = (byte) 0;
        bytes[14] = (byte) 0;


        if (command.type == 0x04)
            bytes[10] = (byte) command.value;

        // Type 0x05 puts address2 and length2 where address and length would go, value in byte 10,
        // and count big-endian in bytes 11-12.
        if (command.type == 0x05) {
            int address2 = command.address2;
            bytes[2] = (byte) ((address2 & 0xFF000000) >> 24);
            bytes[3] = (byte) ((address2 & 0x00FF0000) >> 16);
            bytes[4] = (byte) ((address2 & 0x0000FF00) >> 8);
            bytes[5] = (byte) (address2 & 0x000000FF);
            int length2 = command.length2;
            bytes[6] = (byte) ((length2 & 0xFF000000) >> 24);
            bytes[7] = (byte) ((length2 & 0x00FF0000) >> 16);
            bytes[8] = (byte) ((length2 & 0x0000FF00) >> 8);
            bytes[9] = (byte) (length2 & 0x000000FF);
            bytes[10] = (byte) command.value;
            short count = command.count;
            bytes[11] = (byte)((count & 0xFF00) >> 8);
            bytes[12] = (byte)(count & 0x00FF);
        }

        // The checksum is computed after the type-specific fields so that it covers them.
        for (int i = 1; i < 15; i++) {
            checxkSum ^= bytes[i];
        }

        bytes[15] = checxkSum;
        port.sendPacket(bytes, waitForResponse);
    }

    /**
     * Decodes numChars ASCII hex characters from offset into an int, most significant first:
     * '1','F' gives 0x1F = 31. Letters in either case map to 10-15 and any other character to its
     * low nibble, so digits give 0-9 and an invalid character raises no error. Reading past the
     * end of bytes throws ArrayIndexOutOfBoundsException.
     */
    private static int parseHexValue(byte[] bytes, int offset, int numChars) {
        int result = 0;
        for (int i = 0; i < numChars; i++) {
            int c = bytes[offset + i];
            if (c < 0) {
                c = c * -1 + Byte.MAX_VALUE - c;
            }
            if (c >= 'A' && c <= 'F') {
                c -= 55;
            } else if (c >= 'a' && c <= 'f') {
                c -= 87;
            } else {
                c &= 0x0F;
            }
            result |= c << ((numChars - 1 - i) * 4);
        }
        return result;
    }

    /**
     * Sends one zero byte without waiting for an acknowledgement.
     */
    public static void sendZeroByte(BslPort port) {
        port.sendPacket(new byte[]{0}, false);
    }

    /**
     * Each constant carries a one-byte code, read through getCode as the signed byte a reply
     * carries (0xFE gives -2).
     */
    public enum ErrorCode {
        BSL_NO_ERROR(0x00),
        BSL_WAIT(0xBB),
        ERROR_BSL_BLOCK_TYPE(0xFF),
        ERROR_BSL_MODE(0xFE),
        ERROR_BSL_CHECKSUM(0xFD),
        ERROR_BSL_ADDRESS(0xFC),
        ERROR_BSL_ERASE(0xFB),
        ERROR_BSL_PROGRAM(0xFA),
        ERROR_BSL_VERIFICATION(0xF9),
        ERROR_BSL_PROTECTION(0xF8),
        ERROR_BSL_BOOTCODE(0xF7),
        ERROR_BSL_HEXDOWNLOAD(0xF6),
        ERROR_BSL_UNKNOWN(0xF0),
        ERROR_BSL_COMINIT(0xF3),
        ERROR_BSL_INIT(0xF2),
        ERROR_HEXFILE(0xF1),
        ERROR_BSL_ERASE_TOUT(0xEA),
        ERROR_BSL_DL_TOUT(0xEB),
        ERROR_BSL_TOUT(0xEC),
        ERROR_CANBUS(0xE9);

        private int code;

        ErrorCode(int code) {
            this.code = code;
        }

        /**
         * Compares only the low 8 bits, so fromCode(0x1FE) and fromCode(-2) both return
         * ERROR_BSL_MODE. A code with no match returns ERROR_BSL_UNKNOWN.
         */
        public static ErrorCode fromCode(int code) {
            for (ErrorCode err : values())
                if (err.getCode() == (byte) code)
                    return err;
            return ERROR_BSL_UNKNOWN;
        }

        public int getCode() {
            return (byte) code;
        }
    }

    /**
     * Builds a 0x4000-byte image of the file's data and appends it to list as Byte values, sending
     * nothing. Data is placed by position, not address: each record follows the previous one, and
     * zeros fill any 16-bit address gap. The data byte count must be nonzero and at most
     * sizeOfApp, and sizeOfApp above 0xFFFF is rejected at once. Every failure returns
     * ERROR_HEXFILE.
     */
    public static ErrorCode readHexImage(InputStream hexStream, List list, int sizeOfApp, Integer memoryOffset_, Integer memorySpace) {
        if (sizeOfApp > 0xFFFF)
            return ErrorCode.ERROR_HEXFILE;

        try {
            int sizeOfImage = 0x4000;
            byte[] appImage = new byte[sizeOfImage];

            for (int i = 0; i < sizeOfImage; i++)
                appImage[i] = 0;

            Integer totalByteCount = new Integer(0);

            boolean initialized = false;
            int byteCount = 0;
            int lastAddress = 0;
            int newAddress = 0;
            boolean isNewLine = false;
            boolean extSegmentAddr = false;
            int pos = 0;

            BufferedReader reader = new BufferedReader(new InputStreamReader(hexStream));

            String line;
            while ((line = reader.readLine()) != null) {
                byte[] bytes = line.getBytes();

                int recordLength = parseHexValue(bytes, 1, 2);
                newAddress = parseHexValue(bytes, 3, 4);

                // Zero-fill the gap between the end of the previous record and this one
                if (!isNewLine) {
                    // byteCount is the previous line's count, whatever its type. For example, a
                    // record at 0x0000 with 16 bytes followed by one at 0x0020 writes 16 zeros.
                    int address = lastAddress + byteCount;
                    while (address < newAddress) {
                        appImage[pos] = 0;
                        address++;
                        pos++;
                    }
                } else
                    isNewLine = false;

                int type = parseHexValue(bytes, 7, 2);

                if (type == 0x0) {
                    if (extSegmentAddr)
                        extSegmentAddr = false;

                    for (int i = 0; i < recordLength; i++) {
                        appImage[pos] = (byte) parseHexValue(bytes, i * 2 + 9, 2);
                        pos++;
                    }

                    // Only data bytes count toward totalByteCount. Gap zeros do not, so the size
                    // checks and padding below see data alone.
                    totalByteCount = totalByteCount + recordLength;
                }

                if (type == 0x04) {
                    // Only the first type-4 record has an effect: its value is parsed and dropped,
                    // and isNewLine makes the next line skip the gap fill.
                    if (!extSegmentAddr && !initialized) {
                        parseHexValue(bytes, 9, 4);
                        isNewLine = true;
                        extSegmentAddr = true;
                        initialized = true;
                    }
                }

                lastAddress = newAddress;
                byteCount = recordLength;
            }

            if (totalByteCount > sizeOfApp)
                return ErrorCode.ERROR_HEXFILE;
            if (totalByteCount == 0)
                return ErrorCode.ERROR_HEXFILE;

            // Pads until 0x1C00 data bytes are counted, so 0x1000 data bytes add 0xC00 zeros at
            // pos. A pos past 0x3FFF throws and is caught as ERROR_HEXFILE.
            while (totalByteCount < 0x1C00) {
                appImage[pos] = (byte) 0;
                pos++;
                totalByteCount++;
            }

            reader.close();
            // The whole 0x4000-byte image goes into list, including the zeros past pos.
            for (int i = 0; i < sizeOfImage; i++)
                list.add(appImage[i]);

            return ErrorCode.BSL_NO_ERROR;
        } catch (Exception ex) {
            return ErrorCode.ERROR_HEXFILE;
        }
    }

    /**
     * Sends the fixed four bytes 00 10 00 00 without waiting and without a checksum byte.
     */
    public static void sendSpeedCommand(BslPort port) {
        byte[] bytes = new byte[4];

        bytes[0] = (byte) 0x00;
        bytes[1] = (byte) 0x10;
        bytes[2] = (byte) 0x00;
        bytes[3] = (byte) 0x00;

        port.sendPacket(bytes, false);
    }

    /**
     * Copies the first dataSize entries into a plain byte array, sending null entries as 0, and
     * sends it without waiting. A dataSize above dataPointer.length throws.
     */
    public static void sendByteArray(BslPort port, Byte[] dataPointer, int dataSize) {
        byte[] bytes = new byte[dataSize];

        for (int i = 0; i < dataSize; i++) {
            Byte dataValue = dataPointer[i];
            if (dataValue == null)
                dataValue = 0x00;

            bytes[i] = dataValue;
        }

        port.sendPacket(bytes, false);
    }
}
