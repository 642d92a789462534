// Stand-in for the inverter, a device these machines lack: a single-file program, run on its own as
//   java stubs/InverterDevice.java [host] [port]     (default 127.0.0.1 8080)
// Like the device, it connects to the app's listener (retrying every second while refused, and again
// after its connection ends) and answers Modbus RTU frames from its register table 3000..3082:
// function 3 reads registers, function 6 stores one and echoes the frame, a register outside the table
// gets the exception reply 01 8x 02, and a frame with a wrong CRC gets no answer.

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class InverterDevice {
    static final int FIRST = 3000;
    static final int[] table = new int[83];

    static void set(int register, int value) {
        table[register - FIRST] = value & 0xffff;
    }

    static void init() {
        set(3000, 1);                 // model: 0 is 100-120 V, else 200-240 V
        set(3001, 3 << 8 | 2);        // power code 3 (1000W), state 2
        set(3002, 1 << 8 | 1);        // inverter state, DC/DC state
        set(3004, 0b101);             // alarm bits 0 and 2 (3003..3004)
        set(3007, 101);               // DSP version 1.01
        set(3008, 102);               // ARM version 1.02
        set(3009, 352);               // heat sink 35.2
        set(3010, 385);               // PV 38.5 V
        set(3011, 52);                // PV 5.2 A
        set(3012, 200);               // PV 200 W
        set(3016, 5300);              // battery 53.00 V
        set(3017, -100);              // battery -10.0 A (discharging)
        set(3018, 856);               // SOC 85.6
        set(3019, 251);               // battery 25.1 C
        set(3022, 564);               // charge voltage 56.4
        set(3023, 480);               // voltage protection 48.0
        set(3024, 60);                // max charge current 60
        set(3031, 150);               // type-C 1: 15.0 W
        set(3033, 50);                // USB 1: 5.0 W
        set(3037, 3000);              // inverter 300.0 W
        set(3038, 3200);              // consumption 320.0 W
        set(3039, 2000);              // input 200.0 W
        set(3040, -500);              // output -50.0 W
        set(3041, 2301);              // grid 230.1 V
        set(3042, 5000);              // grid 50.00 Hz
        set(3043, 2299);              // output 229.9 V
        set(3044, 4999);              // output 49.99 Hz
        set(3045, 375);               // 37.5 % of power used
        String sn = String.format("%-22s", "INV1000-A0012345");  // serial, two characters a register
        for (int i = 0; i < 11; i++) {
            set(3054 + i, sn.charAt(2 * i) << 8 | sn.charAt(2 * i + 1));
        }
        int[] settings = {1, 0, 0, 1, 1, 1, 0, 0, 30, 80, 1, 20, 1, 0, 0, 230, 50};  // 3066..3082
        for (int i = 0; i < settings.length; i++) {
            set(3066 + i, settings[i]);
        }
    }

    static int crc16(byte[] data, int length) {
        int crc = 0xffff;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    static byte[] withCrc(byte[] frame) {
        int crc = crc16(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    static boolean inTable(int register, int count) {
        return register >= FIRST && count >= 1 && register + count <= FIRST + table.length;
    }

    /** The reply to one request frame, or null when it gets none. */
    static byte[] answer(byte[] request) {
        int crc = crc16(request, 6);
        if (request[0] != 1 || (request[6] & 0xff) != (crc & 0xff) || (request[7] & 0xff) != crc >> 8) {
            return null;
        }
        int function = request[1] & 0xff;
        int register = (request[2] & 0xff) << 8 | request[3] & 0xff;
        int word = (request[4] & 0xff) << 8 | request[5] & 0xff;
        if (function == 3 && inTable(register, word)) {
            byte[] reply = new byte[5 + 2 * word];
            reply[0] = 1;
            reply[1] = 3;
            reply[2] = (byte) (2 * word);
            for (int i = 0; i < word; i++) {
                int value = table[register - FIRST + i];
                reply[3 + 2 * i] = (byte) (value >> 8);
                reply[4 + 2 * i] = (byte) value;
            }
            return withCrc(reply);
        }
        if (function == 6 && inTable(register, 1)) {
            set(register, word);
            System.out.println("write " + register + " = " + word);
            return request.clone();
        }
        int code = function == 3 || function == 6 ? 2 : 1;
        return withCrc(new byte[]{1, (byte) (function | 0x80), (byte) code, 0, 0});
    }

    public static void main(String[] args) throws InterruptedException {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        init();
        while (true) {
            try (Socket socket = new Socket(host, port)) {
                System.out.println("connected to " + host + ":" + port);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                byte[] request = new byte[8];
                while (true) {
                    in.readFully(request);
                    byte[] reply = answer(request);
                    if (reply != null) {
                        out.write(reply);
                    }
                }
            } catch (IOException e) {
                // refused, or the connection ended: try again in a second
            }
            Thread.sleep(1000);
        }
    }
}
