/*
 * Plain data holder: flag bread starting true, ints cmd, iaddr, ilen, byte array bdata.
 */
package app.sto.asagao;

public class MsgQueue {
        public boolean		bread=true;
        int			cmd;
        int			iaddr;
        int			ilen;
        byte[]		bdata;
}
