/*
 * Holds one snapshot of the device in public fields on a single shared instance.
 * DeviceServer.TransInfo writes the status fields, and TransSet writes the s-prefixed int
 * settings. getData and getsetData turn those two groups into JSON objects keyed by field name,
 * and DeviceServer builds them on its polling thread right after each parse. getstyle and getmode
 * turn raw codes into display labels.
 */
package app.sto.asagao;

import org.json.JSONException;
import org.json.JSONObject;

public class InvInfo {
    public String sn;              //SN号
    public String style;           //机型
    public String mode;            //功率
    public int state;              //状态分类
    public int invstate;           //逆变器状态
    public int dcdcstate;          //直流转换器状态
    /**
     * Set bit numbers joined by '-', such as "0-2"; empty when no bit is set.
     */
    public String alarm;            //告警信息
    public String error;            //故障信息
    /**
     * Two-decimal text of a 16-bit value divided by 100.
     */
    public String dspver;          //DSP版本
    public String armver;          //ARM版本
    /**
     * The doubles below hold raw readings already divided by the scale TransInfo gives each one.
     * batvol, gridfre and invfre use 100, pvpower and chargemaxcur use 1, and most others use 10.
     * batcur, invpower, inputpower and outputpower are signed.
     */
    public double invheattmp;      //逆变器散热器温度
    public double pvvol;           //PV电压
    public double pvcur;           //PV电流
    public double pvpower;

    public double batvol;       //电池电压
    public double batcur;          //电池电流
    public double batsoc;          //电池SOC
    public double battemp;          //电池部温度

    public double chargevol;        //充电电压
    public double volprotect;       //电压保护
    public double chargemaxcur;        //充电最大电流

    public double typec1power;        //typec1输出功率
    public double typec2power;        //typec2输出功率
    public double usb1power;        //usb1输出功率
    public double usb2power;        //usb2输出功率
    public double usbapower;        //usbA输出功率
    public double dc12power;        //12V输出功率

    public double invpower;        //逆变器输出功率
    public double consumpower;        //消费功率
    public double inputpower;        //输入功率
    public double outputpower;        //输出功率

    public double gridvol;        //输入电压
    public double gridfre;        //输入频率
    public double invvol;        //输出电压
    public double invfre;        //输出频率

    public double consumpercent;        //消耗功率比例

    /**
     * Formatted as yyyy-MM-dd HH:mm:ss from the local clock when the last status reply was parsed.
     */
    public String updatetime;   //刷新时间

    /**
     * Raw unsigned 16-bit settings (0..65535) with no scaling. A value sent with SetExpValue shows
     * up here only after the next settings poll reads it back.
     */
    public int sacoutput;
    public int ssmartdrive;
    public int squietcharge;
    public int sfan;
    public int slight;
    public int sdcoutput;
    public int slamp;
    public int sacoutwaittime;
    public int smaxcharge;
    public int schargestyle;
    public int schargecur;
    public int skeyvoice;

    public int sinvvol;
    public int sinvfre;

    public JSONObject getsetData() {
        // A JSONException from any put skips the remaining keys, because the catch is empty and
        // the partly filled object is still returned.
        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("sacoutput", sacoutput);
            jsonObject.put("ssmartdrive", ssmartdrive);
            jsonObject.put("squietcharge", squietcharge);
            jsonObject.put("sfan", sfan);
            jsonObject.put("slight", slight);
            jsonObject.put("sdcoutput", sdcoutput);
            jsonObject.put("slamp", slamp);
            jsonObject.put("sacoutwaittime", sacoutwaittime);
            jsonObject.put("smaxcharge", smaxcharge);
            jsonObject.put("schargestyle", schargestyle);
            jsonObject.put("schargecur", schargecur);
            jsonObject.put("skeyvoice", skeyvoice);
            jsonObject.put("sinvvol", sinvvol);
            jsonObject.put("sinvfre", sinvfre);

        } catch (JSONException e) {
        }

        return jsonObject;
    }

    public JSONObject getData() {

        // Before the first TransInfo, sn and the other String fields are null, and put with a null
        // value leaves that key out of the object.
        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("sn", sn);
            jsonObject.put("style", style);
            jsonObject.put("mode", mode);
            jsonObject.put("state", state);
            jsonObject.put("invstate", invstate);
            jsonObject.put("dcdcstate", dcdcstate);
            jsonObject.put("dspver", dspver);
            jsonObject.put("armver", armver);
            jsonObject.put("invheattmp", invheattmp);
            jsonObject.put("invstate", invstate);
            jsonObject.put("pvvol", pvvol);
            jsonObject.put("pvcur", pvcur);
            jsonObject.put("pvpower", pvpower);

            jsonObject.put("batvol", batvol);
            jsonObject.put("batcur", batcur);
            jsonObject.put("batsoc", batsoc);
            jsonObject.put("battemp", battemp);
            jsonObject.put("chargevol", chargevol);
            jsonObject.put("volprotect", volprotect);
            jsonObject.put("gridvol", gridvol);
            jsonObject.put("chargemaxcur", chargemaxcur);

            jsonObject.put("invpower", invpower);
            jsonObject.put("gridfre", gridfre);
            jsonObject.put("typec1power", typec1power);
            jsonObject.put("typec2power", typec2power);
            jsonObject.put("usb1power", usb1power);
            jsonObject.put("usb2power", usb2power);
            jsonObject.put("usbapower", usbapower);
            jsonObject.put("dc12power", dc12power);
            jsonObject.put("invpower", invpower);
            jsonObject.put("consumpower", consumpower);
            jsonObject.put("inputpower", inputpower);
            jsonObject.put("outputpower", outputpower);
            jsonObject.put("gridvol", gridvol);
            jsonObject.put("gridfre", gridfre);

            jsonObject.put("invvol", invvol);
            jsonObject.put("invfre", invfre);
            jsonObject.put("consumpercent", consumpercent);
            jsonObject.put("alarm", alarm);
            jsonObject.put("error", error);
            jsonObject.put("updatetime", updatetime);

        } catch (JSONException e) {
        }

        return jsonObject;
    }

    public String getstyle(int info) {
        // Any nonzero code gives the 200-240 V label, not only 1.
        if (info == 0) {
            return "100V/110V/120V";
        } else {
            return "200V/220V/230V/240V";
        }
    }

    public String getmode(int info) {
        String s = "";
        // Codes 0 to 7 map to 400W through 2000W, and any other code returns an empty string.
        switch (info) {
            case 0:
                s = "400W";
                break;

            case 1:
                s = "600W";
                break;

            case 2:
                s = "800W";
                break;

            case 3:
                s = "1000W";
                break;

            case 4:
                s = "1200W";
                break;

            case 5:
                s = "1500W";
                break;

            case 6:
                s = "1800W";
                break;

            case 7:
                s = "2000W";
                break;
        }

        return s;
    }

}
