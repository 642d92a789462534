/*
 * Runs a background thread that listens on TCP port 8080, accepts one device connection and polls
 * it in a loop. Each pass sends the fixed selectinfo frame and parses a 133-byte reply into the
 * shared InvInfo through TransInfo. It then sends selectset and parses a 37-byte reply through
 * TransSet, sends at most one queued write built by SetExpValue, and sleeps 500 ms. Parsed data
 * and write outcomes are posted as android Messages to MainActivity.instance.msghandler, and arg1
 * values 1, 2 and 3 tell them apart. A query that fails 11 times in a row closes both sockets, and
 * the thread goes back to listening until bend is set.
 */
package app.sto.asagao;

import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Extends Thread so that start() runs the polling loop. Other threads reach it through
 * SetExpValue, PushMsg and the bend flag.
 */
public class DeviceServer extends Thread {

    /**
     * Holds pending writes. PushMsg adds them from any thread, and the loop takes one per pass
     * through PopMsg; both lock on this object. run clears it under the same lock after each new
     * connection, so writes queued earlier are dropped.
     */
    public Queue<MsgQueue> que = new LinkedList<MsgQueue>();  //消息队列

    /**
     * Fixed request sent unchanged by QueryInfoOnce. Its reply is expected to begin with the bytes
     * 0x01 0x03, followed by 133 more bytes.
     */
    public byte[] selectinfo = new byte[]{(byte) 0x01, (byte) 0x03, (byte) 0x0B, (byte) 0xB8, (byte) 0x00, (byte) 0x41, (byte) 0x07,
            (byte) 0xFB};
    /**
     * Fixed request sent unchanged by QuerySetOnce. Its reply is expected to begin with 0x01 0x03,
     * followed by 37 more bytes.
     */
    public byte[] selectset = new byte[]{(byte) 0x01, (byte) 0x03, (byte) 0x0B, (byte) 0xFA, (byte) 0x00, (byte) 0x11, (byte) 0xA7,
            (byte) 0xD3};


    ServerSocket devser;
    Socket devclient = null;
    /**
     * Every read reuses this buffer, and each parse runs right after the read that filled it. The
     * largest read, 133 bytes, fits.
     */
    byte[] rdata = new byte[255];  //接收数据缓冲区
    private InputStream recdata;
    private OutputStream sedata;
    public InvInfo info = new InvInfo();
    /**
     * Checked once per inner pass and once per outer pass, so a stop can wait for a whole poll
     * cycle, including its retries.
     */
    public volatile boolean bend = false;  //退出线程标记

    @Override
    public void run() {
        // Because of this reset, a stop request made before the thread starts is discarded.
        bend = false;
        while (!bend) {
            try {
                // accept waits at most 500 ms. A timeout throws SocketTimeoutException, which is
                // an IOException, so the catch closes the listener and tries again after 1 s; a
                // bind failure takes the same path.
                OpenSocket();
            } catch (IOException e) {
                if (devser != null)
                    CloseServer();
                devser = null;
                try {
                    sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                continue;
            }
            System.out.println("add app.sto.asagao");
            try {
                recdata = devclient.getInputStream();
                sedata = devclient.getOutputStream();
            } catch (IOException e) {
                try {
                    sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                // When the streams cannot be obtained, both sockets are closed, and the next pass
                // binds a new listener.
                CloseServer();
                continue;
            }
            synchronized (this) { que.clear(); }
            while (true) {
                if (bend) {
                    CloseServer();
                    break;
                }
                // Failing 11 attempts ends the session. After CloseServer, the break returns to
                // OpenSocket.
                if (!QueryInfo()) {
                    CloseServer();
                    break;
                }

                if (!QuerySet()) {
                    CloseServer();
                    break;
                }
                // Only one queued write goes out per pass, so N writes take at least N passes,
                // each with two full queries and a 500 ms sleep.
                MsgQueue msgQue = PopMsg();
                if (msgQue != null) {
                    WriteAndReadMsgData(msgQue);
                }
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * 关闭socket连接
     */
    public void CloseServer() {
        // Closes the listener first and then the accepted client, skipping either one that is
        // already closed. devser must not be null. An IOException from the listener close also
        // skips the client close.
        try {
            if (!devser.isClosed()) {
                System.out.println("close socket ");
                devser.close();
            }
            if (devclient != null && !devclient.isClosed()) {
                devclient.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取控制器信息，1次不成功再累计重试10次
     *
     * @return: 成功返回true, 失败返回false
     */
    private boolean QueryInfo() {
        // i runs from 0 to 10, so QueryInfoOnce is tried at most 11 times before giving up.
        for (int i = 0; i <= 10; i++) {
            if (QueryInfoOnce()) {
                return true;
            }
            if (i == 10) {
                return false;
            }
        }
        return false;
    }

    /**
     * 获取控制器信息，如果超时返回false,如果成功则解析数据并返回true
     *
     * @return
     */
    private boolean QueryInfoOnce() {
        if (SendData(selectinfo.length, selectinfo) == -1) {
            return false;  //发送失败
        }
        // Scans the reply byte by byte for 0x01 immediately followed by 0x03, and skips any other
        // byte. When 0x01 is followed by another value, the scan continues from the next byte. A
        // read that does not return 1, such as -1 after a 500 ms timeout, fails this attempt.
        while (true) {
            if (GetData(1, rdata) == 1) {
                if (rdata[0] == 0x01)    //先等待找到地址
                {
                    if (GetData(1, rdata) != 1) {
                        return false;   //设备通讯失败
                    }
                    if (rdata[0] == 0x03)
                        break;
                }
            } else {
                return false;
            }
        }
        // The bytes after the two header bytes overwrite rdata from index 0, so TransInfo offsets
        // count from the byte that follows 0x03.
        if (GetData(133, rdata) != 133)   //读取剩余数据
        {
            return false;    //设备通讯失败，控制卡通讯失败
        }

        TransInfo(rdata);

        return true;
    }

    /**
     * 设置返回查询
     *
     * @return
     */
    private boolean QuerySet() {
        // The same 11-attempt retry as QueryInfo, applied to QuerySetOnce.
        for (int i = 0; i <= 10; i++) {
            if (QuerySetOnce()) {
                return true;
            }
            if (i == 10) {
                return false;
            }
        }
        return false;
    }

    /**
     * 设置返回查询1
     *
     * @return
     */
    private boolean QuerySetOnce() {
        if (SendData(selectset.length, selectset) == -1) {
            return false;  //发送失败
        }
        while (true) {
            if (GetData(1, rdata) == 1) {
                if (rdata[0] == 0x01)    //先等待找到地址
                {
                    if (GetData(1, rdata) != 1) {
                        return false;   //设备通讯失败
                    }
                    if (rdata[0] == 0x03)
                        break;
                }
            } else {
                return false;
            }
        }
        // Same header scan as QueryInfoOnce. The 37 bytes land at rdata[0..36], and TransSet's
        // highest read is rdata[34].
        if (GetData(37, rdata) != 37)   //设置数据
        {
            return false;    //设备通讯失败，控制卡通讯失败
        }

        TransSet(rdata);

        return true;
    }

    /**
     * 将返回数据解析成设置数据结构
     *
     * @param data
     */
    private void TransSet(byte data[]) {

        // Widens each byte of the 255-byte buffer to 0..255, so big-endian pairs add without sign
        // extension; for example, byte 0xFF becomes 255, not -1.
        int[] info1 = new int[data.length];   //转换成正数
        for (int i = 0; i < data.length; i++) {
            info1[i] = (data[i] & 0xff);
        }

        // Each setting is an unsigned big-endian 16-bit value read as info1[n]*256 + info1[n+1],
        // with n odd. Offsets 15-16 and 27-30 are not read.
        info.sacoutput = CalInt(info1, 1, 2);
        info.ssmartdrive = CalInt(info1, 3, 2);
        info.squietcharge = CalInt(info1, 5, 2);
        info.sfan = CalInt(info1, 7, 2);
        info.slight = CalInt(info1, 9, 2);
        info.sdcoutput = CalInt(info1, 11, 2);
        info.slamp = CalInt(info1, 13, 2);
        info.sacoutwaittime = CalInt(info1, 17, 2);
        info.smaxcharge = CalInt(info1, 19, 2);
        info.schargestyle = CalInt(info1, 21, 2);
        info.schargecur = CalInt(info1, 23, 2);
        info.skeyvoice = CalInt(info1, 25, 2);

        info.sinvvol = CalInt(info1, 31, 2);
        info.sinvfre = CalInt(info1, 33, 2);


        // The settings are posted as a JSON string with arg1 = 2. MainActivity.instance must
        // already be set when this runs.
        Message msg = Message.obtain();
        msg.obj = info.getsetData().toString();
        msg.arg1 = 2;
        MainActivity.instance.msghandler.sendMessage(msg);
    }

    /**
     * 将返回数据解析成控制器结构
     *
     * @param data
     */
    private void TransInfo(byte data[]) {

        int[] info1 = new int[data.length];   //转换成正数
        for (int i = 0; i < data.length; i++) {
            info1[i] = (data[i] & 0xff);
        }

        // A 16-bit code of 0 gives the 100-120 V label, and any other value gives the 200-240 V
        // label.
        info.style = info.getstyle(CalInt(info1, 1, 2));
        info.mode = info.getmode(info1[3]);
        info.state = info1[4];
        info.invstate = info1[5];       //逆变器状态
        info.dcdcstate = info1[6];      //直流转换器状态
        //告警
        long alarm = CalLong(info1, 7, 4);
        String temp = Long.toBinaryString(alarm);
        // Padding to 32 characters makes charAt(k) stand for bit 31-k.
        while (temp.length() < 32) { //不够32位前面补0
            temp = "0" + temp;
        }

        String s = "";

        // Walks from the last character (bit 0) to the first (bit 31), so set bit numbers come out
        // in ascending order joined by '-'. For example, 0x00000005 gives "0-2", and 0 gives an
        // empty string.
        for (int i = 32; i > 0; i--) {
            char c = temp.charAt(i - 1);
            if (c == '1') {
                if (s.equals("")) {
                    s = String.format("%d", 32 - i);
                } else {
                    s += "-" + String.format("%d", 32 - i);
                }
            }
        }
        info.alarm = s;             //告警信息

        //故障
        alarm = CalLong(info1, 11, 4);
        temp = Long.toBinaryString(alarm);
        while (temp.length() < 32) { //不够32位前面补0
            temp = "0" + temp;
        }

        s = "";
        for (int i = 32; i > 0; i--) {
            char c = temp.charAt(i - 1);
            if (c == '1') {
                if (s.equals("")) {
                    s = String.format("%d", 32 - i);
                } else {
                    s += "-" + String.format("%d", 32 - i);
                }
            }
        }
        info.error = s;
        // A 16-bit value divided by 100 and printed with two decimals; 0x0065 = 101 gives "1.01".
        info.dspver = String.format("%.2f", CalInt(info1, 15, 2) / 100.0); //DSP版本
        info.armver = String.format("%.2f", CalInt(info1, 17, 2) / 100.0); //ARM版本

        // The CalDouble arguments are offset, byte count, signed flag and divisor. For example,
        // bytes 0x01 0x2C = 300 with divisor 10 give pvvol 30.0.
        info.invheattmp = CalDouble(info1, 19, 2, false, 10);
        info.pvvol = CalDouble(info1, 21, 2, false, 10);
        info.pvcur = CalDouble(info1, 23, 2, false, 10);
        info.pvpower = CalDouble(info1, 25, 2, false, 1);


        info.batvol = CalDouble(info1, 33, 2, false, 100);
        // Signed reading: bytes 0xFF 0xF6 form 65526, the short cast makes that -10, and dividing
        // by 10 gives -1.0.
        info.batcur = CalDouble(info1, 35, 2, true, 10);
        info.batsoc = CalDouble(info1, 37, 2, false, 10);
        info.battemp = CalDouble(info1, 39, 2, false, 10);

        info.chargevol = CalDouble(info1, 45, 2, false, 10);
        info.volprotect = CalDouble(info1, 47, 2, false, 10);
        info.chargemaxcur = CalDouble(info1, 49, 2, false, 1);

        info.typec1power = CalDouble(info1, 63, 2, false, 10);
        info.typec2power = CalDouble(info1, 65, 2, false, 10);
        info.usb1power = CalDouble(info1, 67, 2, false, 10);
        info.usb2power = CalDouble(info1, 69, 2, false, 10);
        info.usbapower = CalDouble(info1, 71, 2, false, 10);
        info.dc12power = CalDouble(info1, 73, 2, false, 10);

        info.invpower = CalDouble(info1, 75, 2, true, 10);
        info.consumpower = CalDouble(info1, 77, 2, false, 10);
        info.inputpower = CalDouble(info1, 79, 2, true, 10);
        info.outputpower = CalDouble(info1, 81, 2, true, 10);

        info.gridvol = CalDouble(info1, 83, 2, false, 10);
        info.gridfre = CalDouble(info1, 85, 2, false, 100);
        info.invvol = CalDouble(info1, 87, 2, false, 10);
        info.invfre = CalDouble(info1, 89, 2, false, 100);

        info.consumpercent = CalDouble(info1, 91, 2, false, 10);

        // Takes info1[109..130] as 22 code points, so each byte becomes the character with the
        // same value. trim then strips leading and trailing characters up to U+0020, including
        // zero bytes.
        info.sn = new String(info1, 109, 22);
        info.sn = info.sn.trim();
        final Date currentTime = new Date();//得到当前系统时间

        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //设置时间格式
        // The timestamp is this device's clock at parse time, not a value from the reply.
        info.updatetime = formatter.format(currentTime); //格式化当前系统时间

        Message msg = Message.obtain();
        msg.obj = info.getData().toString();
        msg.arg1 = 1;
        // The status is posted as a JSON string with arg1 = 1.
        MainActivity.instance.msghandler.sendMessage(msg);
    }


    /**
     * 向设备发送数据
     *
     * @param _num
     * @param _data
     * @return
     */
    private int SendData(int _num, byte _data[]) {

        try {
            // Writes the first _num bytes and returns _num, or -1 on IOException. The log line
            // prints the whole array.
            sedata.write(_data, 0, _num);
        } catch (IOException e) {
            return -1;
        }
        System.out.println(printbyte(0, _data));
        return _num;
    }

    /**
     * 从设备获取数据
     *
     * @param _num
     * @param _data
     * @return 已读取的字节数，读取异常返回-1
     */
    private int GetData(int _num, byte _data[]) {

        int retnum = 0, readnum, nTimes = 0;

        // Calls read at most 3 times, so the result can be less than _num. Callers compare it with
        // _num. A socket timeout (500 ms) throws and gives -1, and so does the end of the stream
        // (the device closed the connection).
        while (retnum != _num) {
            try {
                System.out.println("Readdata");
                readnum = recdata.read(_data, retnum, _num - retnum);
                System.out.println("Readsuccess");
            } catch (IOException e) {
                return -1;
            }
            if (readnum == -1) {
                return -1;
            }
            retnum += readnum;
            // For example, _num 133 with reads of 50, 50 and 20 bytes returns 120 after the third
            // read.
            if (nTimes == 2) {
                //最多读取3次，仍未读满则退出
                break;
            }
            nTimes++;
        }

        return retnum;

    }

    /**
     * 将内容转换为02x显示
     *
     * @param flag
     * @param data
     * @return
     */
    public String printbyte(int flag, byte[] data) {
        StringBuilder b = new StringBuilder();
        // A flag of 1 labels the data as received, and any other value labels it as sent. Each
        // byte becomes two uppercase hex digits and a space, so {0x01, -1} gives "SendData:01 FF
        // ".
        if (flag == 1) {
            b.append("RecvData:");
        } else {
            b.append("SendData:");
        }
        for (byte datum : data) {
            b.append(String.format("%02X ", datum));
        }
        return b.toString();
    }

    /**
     * 打开socket
     *
     * @return
     * @throws IOException
     */
    public boolean OpenSocket() throws IOException {


        System.out.println("Begin listen");
        devser = new ServerSocket(8080, 10, InetAddress.getByName(System.getProperty("device.host", "192.168.4.2")));

        devser.setSoTimeout(500);
        devclient = devser.accept();
        if (devclient == null) {
            System.out.println("has no device");
        } else {
            System.out.println("Has app.sto.asagao");
        }
        // From here on, every read fails after 500 ms with no data, which GetData turns into -1.
        devclient.setSoTimeout(500);
        return true;
    }

    /**
     * 获取crc16ModBus校验码
     * 计算完的校验码填写到两个长度更大的数组末端（低字节在前）
     * data[length]对应校验码低位，data[length+1]对应校验码的高位
     * 例如data数组的长度为10，而length为8，则校验码填写到data[8]和data[9]
     */
    public static void crc16(int length, byte data[]) {
        // Bitwise CRC-16 over data[0..length-1], starting at 0xFFFF and using the reflected
        // polynomial 0xA001. data needs at least length+2 elements.
        int res = 0xffff;
        for (int i = 0; i < length; i++) {

            res ^= data[i] & 0xff;//转成正数，最终再转回来即可
            for (int j = 0; j < 8; j++) {
                if ((res & 0x0001) == 1) {
                    res = (res >> 1) ^ 0xA001;
                } else {
                    res = (res >> 1);
                }
            }
        }
        data[length] = (byte) (res & 0x00ff); //取低8位转成负数是自动取后8位
        data[length + 1] = (byte) (res >> 8);//取高8位转成负数是自动取后8位
    }

    public static short checkcrc16(int length, byte data[]) {
        // The same computation as crc16, but it returns the 16-bit result instead of storing it.
        // Run over a frame that includes its two checksum bytes, it gives 0 when they match.
        int res = 0xffff;
        for (int i = 0; i < length; i++) {

            res ^= data[i] & 0xff;
            for (int j = 0; j < 8; j++) {
                if ((res & 0x0001) == 1) {
                    res = (res >> 1) ^ 0xA001;
                } else {
                    res = (res >> 1);
                }
            }
        }
        return (short) res;
    }

    /**
     * @param ConfigInfo  数据
     * @param Start       起始项
     * @param DataLen     数据字节数
     * @param IsSigned    是否有符号
     * @param Divisor     除数
     * @return double
     */
    public double CalDouble(int[] ConfigInfo, int Start, int DataLen, boolean IsSigned, int Divisor) {
        double dRet = 0.0;

        // A DataLen of 2 reads a big-endian 16-bit value at ConfigInfo[Start..Start+1]. Any other
        // DataLen reads four bytes as a 32-bit value.
        if (DataLen == 2) {
            if (!IsSigned) {  //无符号

                dRet = ConfigInfo[Start] * 256 + ConfigInfo[Start + 1];
                dRet /= Divisor;
            } else {
                // The short cast turns 32768..65535 into negative values; for example, 0x8000
                // becomes -32768.
                short sRet = (short) (ConfigInfo[Start] * 256 + ConfigInfo[Start + 1]);
                dRet = sRet;
                dRet /= Divisor;
            }
        } else {
            if (!IsSigned) {  //无符号
                // The long multiplier keeps values above 0x7FFFFFFF positive, while the signed
                // branch below uses int arithmetic, where a set top bit gives a negative value.
                dRet = (ConfigInfo[Start] * 256 + ConfigInfo[Start + 1]) * 65536L + (ConfigInfo[Start + 2] * 256 + ConfigInfo[Start + 3]);
                dRet /= Divisor;
            } else {    //有符号，负数
                int nRet = (ConfigInfo[Start] * 256 + ConfigInfo[Start + 1]) * 65536 + (ConfigInfo[Start + 2] * 256 + ConfigInfo[Start + 3]);
                dRet = nRet;
                dRet /= Divisor;
            }
        }
        return dRet;
    }

    /**
     * 计算int类型的数据
     *
     * @param ConfigInfo
     * @param Start
     * @param DataLen
     * @return
     */
    public static int CalInt(int[] ConfigInfo, int Start, int DataLen) {

        int Ret = 0;

        // Only a DataLen of 2 is decoded, and any other length returns 0.
        if (DataLen == 2) {
            Ret = ConfigInfo[Start] * 256 + ConfigInfo[Start + 1];
        } else {
            Ret = 0;
        }
        return Ret;
    }

    public static long CalLong(int[] ConfigInfo, int Start, int DataLen) {

        long Ret = 0;

        // Only a DataLen of 4 is decoded, giving 0..4294967295 because of the 65536L multiplier;
        // any other length returns 0.
        if (DataLen == 4) {
            Ret = (ConfigInfo[Start] * 256 + ConfigInfo[Start + 1]) * 65536L + (ConfigInfo[Start + 2] * 256 + ConfigInfo[Start + 3]);
        } else {
            Ret = 0;
        }
        return Ret;
    }

    /**
     * 设置参数值
     *
     * @param iaddr
     * @param value
     */
    public void SetExpValue(int iaddr, int value) {

        // 加入消息队列中,设置修改项目
        MsgQueue msg = new MsgQueue();

        // Queues a command 6 write to address iaddr. For values 0..65535, the two bytes are the
        // big-endian form, so 1000 gives 0x03 0xE8.
        msg.cmd = 6;
        msg.iaddr = iaddr;
        msg.bread = false;
        msg.bdata = new byte[2];
        msg.bdata[0] = (byte) (value / 256);
        msg.bdata[1] = (byte) (value % 256);
        msg.ilen = 2;
        PushMsg(msg);

    }

    /**
     * 插入消息
     *
     * @param msg
     */
    public synchronized void PushMsg(MsgQueue msg) {
        que.add(msg);
    }

    /**
     * 消息出队列
     *
     * @return
     */
    public synchronized MsgQueue PopMsg() {

        // Returns null when the queue is empty, and then run sends nothing this pass.
        return que.poll();
    }

    /**
     * 向控制器发送和读取消息
     *
     * @param msg
     */
    private void WriteAndReadMsgData(MsgQueue msg) {

        // Frame layout: address 0x01, msg.cmd, iaddr high and low bytes, bdata[0..1], then the
        // checksum that crc16 writes to bytes 6 and 7, low byte first. Only two data bytes are
        // read, whatever ilen holds.
        byte[] _message = new byte[8];

        _message[0] = 0x01;                             // 设备地址
        _message[1] = (byte) msg.cmd;

        _message[2] = (byte) (msg.iaddr / 256);
        _message[3] = (byte) (msg.iaddr % 256);

        for (int i = 0; i < 2; i++) {
            _message[4 + i] = msg.bdata[i];   // 取出要写入的数据
        }

        crc16(6, _message);//crc16校验，将校验位填充到_message末尾

        // The result stays "error" unless the check below passes: a 2-byte read whose second byte
        // is 0x06, then 6 more bytes whose third and fourth (reply bytes 4 and 5) equal the data
        // bytes sent. && stops at the first failure, and the write is not retried.
        Message result = Message.obtain();
        result.arg1 = 3;
        result.obj = "error";

        // 发送数据并校验设备回应的写入值
        if (SendData(8, _message) != -1 && GetData(2, rdata) == 2
                && rdata[1] == 0x06 && GetData(6, rdata) == 6
                && rdata[2] == _message[4] && rdata[3] == _message[5]) {
            result.obj = "success";
        }
        MainActivity.instance.msghandler.sendMessage(result);

        System.out.println("Set data" + result.obj);
    }
}
