/*
 * Holds one parsed display program and builds it from its JSON description. GeneratorProgramObject
 * checks the required keys and reads an optional time section. It then registers each media with
 * the SDK's device resource while recording its ID on the program, and stores each topic under its
 * ID; any failure yields null. CheckMediaUsed answers whether a media belongs to this program.
 * GetDownloadProgramMediaResponse builds a reply that names, for one media ID, the programs the
 * program manager reports as referencing it.
 */
package com.example.screensdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Program {
    /**
     * The type field of Program holds the raw JSON string, not a value of this enum.
     */
    public enum ProgramType
    {
        PROGRAM_TYPE_DEFAULT,                   // 默认节目
        PROGRAM_TYPE_NORMAL,                    // 普通节目
        PROGRAM_TYPE_URGENT                        // 紧急节目
    }

    public Program()
    {
    }
    // getter and setter
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public Map<String, ProgramTopic> getMapTopics() {
        return mapTopics;
    }
    /**
     * Builds a new list on every call, in HashMap iteration order rather than the order of the
     * topics array; changing the list does not change the program.
     */
    public List<ProgramTopic> getListTopics(){
        List<ProgramTopic> listTopics = new ArrayList<ProgramTopic>();
        for (Map.Entry<String , ProgramTopic> arg: mapTopics.entrySet()){
            listTopics.add(arg.getValue());
        }

        return listTopics;
    }

    /**
     * Returns null for an unknown topic ID.
     */
    public ProgramTopic getTopic(String strTID)
    {
        return mapTopics.get(strTID);
    }
    public ProgramSection getProgramSection(){
        return programSection;
    }

    public void setProgramSection(ProgramSection newSection)
    {
        programSection = newSection;
    }

    public void setOriginaljson(String newJson)
    {
        this.originaljson = newJson;
    }
    public String getOriginaljson()
    {
        return originaljson;
    }

    /**
     * 添加节目引用的MEDIA ID
     * @param strMID 媒体ID
     */
    public void AddMediaID(String strMID)
    {
        // Used as a set: adding the same ID twice keeps one entry.
        mapMediaIDs.put(strMID, strMID);
    }
    /**
     * 检查节目是否引用该MEDIA ID
     * @param strMID 媒体ID
     * @return true: 已引用; false: 未引用
     */
    public boolean CheckMediaUsed(String strMID)
    {
        return mapMediaIDs.containsKey(strMID);
    }

    // member variables
    private String id = "";                                          // 节目ID
    private String seq = "";                                         // 序列号
    private String type = "";                                        // 节目类型
    /**
     * Keyed by topic ID, so a later topic with the same ID replaces an earlier one.
     */
    private Map<String, ProgramTopic> mapTopics = new HashMap<String, ProgramTopic>();                      // 节目的TOPIC列表
    private ProgramSection programSection = null;                       // 节目片段(可选)
    private Map<String, String> mapMediaIDs = new HashMap<>();          // 节目中使用的媒体ID
    private String originaljson = "";                                // 原始JSON文本

    // Const Variables
    public static final String TAG_PROGRAM_ID = "id";
    public static final String TAG_PROGRAM_TPYE = "type";
    public static final String TAG_PROGRAM_PUBLISHSEQ = "publishseq";
    public static final String TAG_PROGRAM_TYPE_DEFAULT = "default";             // 默认节目类型
    public static final String TAG_PROGRAM_TYPE_NORMAL = "normal";               // 普通节目类型
    public static final String TAG_PROGRAM_TYPE_URGENT = "urgent";               // 紧急节目类型

    /**
     * 节目解析生成方法
     * @param strJson 节目JSON描述
     * @return 节目解析成功，返回节目对象; 否则返回NULL
     */
    public static Program GeneratorProgramObject(String strJson)
    {
        // Any exception inside the try, such as malformed JSON or a non-numeric plan time, is
        // caught and turns into null.
        Program programObject = null;
        try {
            JSONObject objRoot = JSONObject.parseObject(strJson);
            if (objRoot == null)
                return null;


            // id, medias, topics and sections must all be present. type and publishseq may be
            // missing, in which case getString yields null for them.
            if (false == objRoot.containsKey(TAG_PROGRAM_ID)||
                    false == objRoot.containsKey("medias")||
                    false == objRoot.containsKey("topics") ||
                    false == objRoot.containsKey("sections")
            ) {
                return null;
            }

            String strID = objRoot.getString(TAG_PROGRAM_ID);
            String strType = objRoot.getString(TAG_PROGRAM_TPYE);
            String strPubSeq = objRoot.getString(TAG_PROGRAM_PUBLISHSEQ);

            JSONArray objMedias = objRoot.getJSONArray("medias");
            JSONArray objTopics = objRoot.getJSONArray("topics");
            // A sections key with a null value gives null here, and the program is then built
            // without a section.
            JSONObject objSection = objRoot.getJSONObject("sections");

            programObject = new Program();
            programObject.setId(strID);
            programObject.setType(strType);
            programObject.setSeq(strPubSeq);

            // Section ID 判断
            if (objSection != null)
            {
                Object objid = objSection.get("id");
                Object objplanstart = objSection.get("planstart");
                Object objplanend = objSection.get("planend");
                Object objplantype = objSection.get("plantype");
                // plantype and periods are optional, but a section without id, planstart or
                // planend rejects the whole program.
                if (   objid == null
                        || objplanstart == null
                        || objplanend == null
                )
                    return null;


                // 时间段地判断
                long nPlanStart = Long.parseLong(objplanstart.toString());
                long nPlanEnd = Long.parseLong(objplanend.toString());
                if (nPlanStart >= nPlanEnd)
                    return null;

                if ( (System.currentTimeMillis() / 1000) > nPlanEnd)
                    return null;


                JSONArray objperiods = objSection.getJSONArray("periods");

                ProgramSection obj = new ProgramSection();
                if (objid != null)
                    obj.setId(objid.toString());
                if (objplanstart != null)
                    obj.setPlanstart(objplanstart.toString());
                if (objplanend != null)
                    obj.setPlanend(objplanend.toString());

                if (objplantype != null)
                obj.setPlantype(objplantype.toString());

                if (objperiods != null)
                {
                    // Each period is put with its starttime string as key and its endtime string
                    // as value; the strings are not parsed here.
                    for (int x=0; x<objperiods.size(); x++) {
                        JSONObject objPeriod = objperiods.getJSONObject(x);
                        obj.getPeriods().put(objPeriod.getString("starttime"),
                                             objPeriod.getString("endtime"));

                    }
                }

                programObject.setProgramSection(obj);
            }

            // Each media is registered with the device resource as soon as it is read, so those
            // registrations stay even when a later step fails and null is returned.
            for (int i = 0; i< objMedias.size(); i++)
            {
                JSONObject objMedia = objMedias.getJSONObject(i);
                Object objtype = objMedia.get("type");
                Object objid = objMedia.get("id");
                Object objdigest = objMedia.get("digest");
                Object objsrc = objMedia.get("source");
                Object objlength = objMedia.get("duration");

                // Absent fields are left at ProgramMedia's defaults; every value, duration
                // included, is stored as its string form.
                ProgramMedia obj = new ProgramMedia();
                if (objtype != null)
                    obj.setType(objtype.toString());
                if (objid != null)
                    obj.setId(objid.toString());
                if (objdigest != null)
                    obj.setDigest(objdigest.toString());
                if (objsrc != null)
                    obj.setSource(objsrc.toString());
                if (objlength != null)
                    obj.setDuration(objlength.toString());

                programObject.AddMediaID(obj.getId());

                ScreenIoTClientSDK.getDeviceResource().AddResource(obj.getId(), obj);
            }

            // Topic fields are copied as their string forms; nested JSON objects become JSON text
            // through toString.
            for (int j=0; j<objTopics.size(); j++)
            {
                JSONObject objTopic = objTopics.getJSONObject(j);
                Object objid = objTopic.get("id");
                Object objenv = objTopic.get("devicedisplayparameter");
                Object objcontent = objTopic.get("content");

                ProgramTopic obj = new ProgramTopic();
                if (objid != null)
                    obj.setId(objid.toString());

                if (objenv != null)
                    obj.setEnvironment(objenv.toString());

                if (objcontent != null)
                    obj.setContent(objcontent.toString());

                programObject.getMapTopics().put(obj.getId(), obj);
            }

            // The original text is kept only once every part has parsed.
            programObject.setOriginaljson(strJson);

        }catch (Exception e)
        {
            System.err.print("Program Generator Exception: \n " + e.getMessage());
            programObject = null;
        }

        return programObject;
    }

    /**
     * 节目媒体文件下载响应消息生成方法
     * @param strMediaID 待下载文件的媒体文件ID
     * @return JSON消息描述
     */
    public static String GetDownloadProgramMediaResponse(String strMediaID)
    {
        // Example: if the program manager reports programs p1 and p2 for media m1, programid is
        // ["p1","p2"] and medias is ["m1"]. With no referencing programs, programid is an empty
        // array.
        JSONObject object = new JSONObject();
        List<String> listPIDs = ScreenIoTClientSDK.getProgramManager().GetProgramReferenceList(strMediaID);

        JSONArray programArray = new JSONArray();
        for (int i=0; i<listPIDs.size(); i++)
            programArray.add(listPIDs.get(i));

        JSONArray mediaArray = new JSONArray();
        mediaArray.add(strMediaID);

        object.put("programid", programArray);
        object.put("medias", mediaArray);

        return object.toJSONString();
    }
}
