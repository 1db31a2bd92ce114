/*
 * Storage for a 25-slot ring of frames with separate write and read positions; it does no wrapping
 * or bounds checks itself and leaves both to its callers.
 */
package comm.frame;

/*
* ENG :  Frame buffer
*/
class FrameQueue {
    private Frame frames[] = new Frame[25];
    private int writeIndex = 0;
    private int readIndex = 0;

    int getWriteIndex() {
        return writeIndex;
    }

    int getReadIndex() {
        return readIndex;
    }

    Frame[] getFrames() {
        return frames;
    }

    void setWriteIndex(int writeIndex) {
        this.writeIndex = writeIndex;
    }

    void setReadIndex(int readIndex) {
        this.readIndex = readIndex;
    }
}
