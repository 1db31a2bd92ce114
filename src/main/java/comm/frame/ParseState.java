/*
 * Parser states, ordered from seeking a frame start to a completed frame, each with a numeric
 * code.
 */
package comm.frame;

public enum ParseState {
    PK_Error(0),
    PK_Start(1),
    PK_Lenght(2),
    PK_Cmd(3),
    PK_CmdCheck(4),
    PK_Param(5),
    PK_Crc(6),
    PK_End(7),
    PK_EndOK(8);

    int code;

    ParseState(int code) {
        this.code=code;
    }
}
