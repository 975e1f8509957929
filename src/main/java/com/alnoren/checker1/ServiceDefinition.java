package com.alnoren.checker1;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ServiceDefinition — يمثّل نموذج JSON لتعريف خدمة كاملة.
 * <p>
 * يقوم بـ parse للخصائص التالية:
 * <pre>
 * {
 *   "service_id": "...",
 *   "service_name": "...",
 *   "description": "...",
 *   "icon": "...",
 *   "category": "...",
 *   "order": 0,
 *   "button": "...",
 *   "fields": [...],
 *   "output_map": [...],
 *   "actions": [...],
 *   "save_config": { "all_file":"...", "green_file":"...", "red_file":"...", "orange_file":"..." },
 *   "open_link_url": "...",
 *   "call_number": "..."
 * }
 * </pre>
 */
public class ServiceDefinition {

    // ════════════════════════════════════════════════════════════════
    //  Inner classes
    // ════════════════════════════════════════════════════════════════

    /**
     * حقل إدخال في الخدمة.
     */
    public static class Field {
        /**
         * Values are fixed once built, but options keeps the list that was passed in rather than a
         * copy, so later changes by the caller show up here.
         */
        private final String name;
        private final String type;
        private final String label;
        private final String hint;
        private final String validation;
        private final List<String> options;

        public Field(String name, String type, String label, String hint,
                     String validation, List<String> options) {
            // Six-argument form: the default value becomes an empty string.
            this(name, type, label, hint, validation, options, "");
        }

        public Field(String name, String type, String label, String hint,
                     String validation, List<String> options, String defaultValue) {
            this.name       = name;
            this.type       = type;
            this.label      = label;
            // name, type and label are stored as given and may be null. hint, validation, options
            // and defaultValue are never null after construction.
            this.hint       = hint       != null ? hint       : "";
            this.validation = validation != null ? validation : "";
            this.options    = options    != null ? options    : new ArrayList<>();
            this.defaultValue = defaultValue != null ? defaultValue : "";
        }

        private final String defaultValue;

        public String getName()       { return name; }
        public String getType()       { return type; }
        public String getLabel()      { return label; }
        public String getHint()       { return hint; }
        public String getValidation() { return validation; }
        public List<String> getOptions() { return options; }
        public String getDefaultValue() { return defaultValue; }
    }

    /**
     * خريطة حقل إخراج (النتيجة).
     */
    public static class OutputField {
        private final String key;
        private final String label;
        private final String color;

        /**
         * A null color becomes "default", the same fallback fromJson uses when the key is missing.
         */
        public OutputField(String key, String label, String color) {
            this.key   = key;
            this.label = label;
            this.color = color != null ? color : "default";
        }

        public String getKey()   { return key; }
        public String getLabel() { return label; }
        public String getColor() { return color; }
    }

    // ════════════════════════════════════════════════════════════════
    //  Fields
    // ════════════════════════════════════════════════════════════════

    private final String serviceId;
    private final String name;
    private final String description;
    private final String icon;
    private final String category;
    private final int order;
    private final String button;
    private final List<Field> fields;
    private final List<OutputField> outputMap;
    private final List<String> actions;

    // ── save_config fields ──
    private final String saveAllFile;
    private final String saveGreenFile;
    private final String saveRedFile;
    private final String saveOrangeFile;

    // ── open_link / call ──
    private final String openLinkUrl;
    private final String callNumber;

    /**
     * Private, so instances come only from fromJson. The four save file names must not be null,
     * because isEmpty is called on them. fromJson always passes a string, which is empty when the
     * key is absent.
     */
    private ServiceDefinition(String serviceId, String name, String description,
                               String icon, String category, int order, String button,
                               List<Field> fields, List<OutputField> outputMap,
                               List<String> actions,
                               String saveAllFile, String saveGreenFile,
                               String saveRedFile, String saveOrangeFile,
                               String openLinkUrl, String callNumber) {
        this.serviceId   = serviceId;
        this.name        = name;
        this.description = description;
        this.icon        = icon;
        this.category    = category;
        this.order       = order;
        // An explicit empty "button" in the JSON also falls back to "فحص". The optString default
        // in fromJson only covers a missing key.
        this.button      = button != null && !button.isEmpty() ? button : "فحص";
        this.fields      = fields;
        this.outputMap   = outputMap;
        this.actions     = actions;
        // An empty name selects the default file. For example, without save_config the names
        // become all.txt, green.txt, red.txt and orange.txt.
        this.saveAllFile    = saveAllFile.isEmpty()    ? "all.txt"    : saveAllFile;
        this.saveGreenFile  = saveGreenFile.isEmpty()  ? "green.txt"  : saveGreenFile;
        this.saveRedFile    = saveRedFile.isEmpty()    ? "red.txt"    : saveRedFile;
        this.saveOrangeFile = saveOrangeFile.isEmpty() ? "orange.txt" : saveOrangeFile;
        this.openLinkUrl = openLinkUrl != null ? openLinkUrl : "";
        this.callNumber  = callNumber != null ? callNumber : "";
    }

    // ════════════════════════════════════════════════════════════════
    //  PARSE FROM JSON
    // ════════════════════════════════════════════════════════════════

    /**
     * يحلّل JSONObject ويُنشئ ServiceDefinition.
     * يُعيد null عند فشل التحليل.
     */
    public static ServiceDefinition fromJson(JSONObject obj) {
        // Any exception while reading drops the whole definition. This covers a null obj and a
        // non-object element in fields or output_map.
        try {
            // A missing service_id gives "", so several definitions can share the same empty id.
            String serviceId   = obj.optString("service_id",   "");
            String name        = obj.optString("service_name",  "خدمة");
            String description = obj.optString("description",   "");
            String icon        = obj.optString("icon",          "⚙️");
            String category    = obj.optString("category",      "عام");
            // A missing or non-numeric order reads as 0.
            int    order       = obj.optInt("order",             0);
            String button      = obj.optString("button",        "فحص");

            // ── save_config ──
            JSONObject saveCfg = obj.optJSONObject("save_config");
            // When save_config is absent or is not an object, all four names stay empty and the
            // constructor substitutes its defaults.
            String saveAllFile = saveCfg != null
                ? saveCfg.optString("all_file", "")
                : "";

            // ── open_link_url / call_number ──
            String openLinkUrl = obj.optString("open_link_url", "");
            String callNumber  = obj.optString("call_number",   "");

            String saveGreenFile = saveCfg != null
                ? saveCfg.optString("green_file", "")
                : "";
            String saveRedFile = saveCfg != null
                ? saveCfg.optString("red_file", "")
                : "";
            String saveOrangeFile = saveCfg != null
                ? saveCfg.optString("orange_file", "")
                : "";

            // ── fields ──
            List<Field> fields = new ArrayList<>();
            // A missing fields array leaves the list empty rather than null. output_map and
            // actions behave the same way.
            JSONArray jFields = obj.optJSONArray("fields");
            if (jFields != null) {
                for (int i = 0; i < jFields.length(); i++) {
                    JSONObject jf = jFields.getJSONObject(i);
                    List<String> opts = new ArrayList<>();
                    JSONArray jOpts = jf.optJSONArray("options");
                    if (jOpts != null) {
                        for (int j = 0; j < jOpts.length(); j++) {
                            opts.add(jOpts.getString(j));
                        }
                    }
                    // An unnamed field is named after its index, so the third entry without a name
                    // becomes "field_2". The JSON key "default" is stored as the default value.
                    fields.add(new Field(
                        jf.optString("name",  "field_" + i),
                        jf.optString("type",  "text"),
                        jf.optString("label", ""),
                        jf.optString("hint",  ""),
                        jf.optString("validation", ""),
                        opts,
                        jf.optString("default", "")
                    ));
                }
            }

            // ── output_map ──
            List<OutputField> outputMap = new ArrayList<>();
            JSONArray jOut = obj.optJSONArray("output_map");
            if (jOut != null) {
                for (int i = 0; i < jOut.length(); i++) {
                    JSONObject jo = jOut.getJSONObject(i);
                    outputMap.add(new OutputField(
                        jo.optString("key",   ""),
                        jo.optString("label", ""),
                        jo.optString("color", "default")
                    ));
                }
            }

            // ── actions ──
            List<String> actions = new ArrayList<>();
            JSONArray jAct = obj.optJSONArray("actions");
            if (jAct != null) {
                for (int i = 0; i < jAct.length(); i++) {
                    // Order and duplicates are kept as they appear in the JSON.
                    actions.add(jAct.getString(i));
                }
            }

            return new ServiceDefinition(
                serviceId, name, description, icon, category, order, button,
                fields, outputMap, actions, saveAllFile,
                saveGreenFile, saveRedFile, saveOrangeFile,
                openLinkUrl, callNumber
            );
        } catch (Exception e) {
            // Callers must check for null; no partial definition is ever returned.
            return null;
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  GETTERS
    // ════════════════════════════════════════════════════════════════

    public String getId()         { return serviceId; }
    public String getName()       { return name; }
    public String getDescription(){ return description; }
    public String getIcon()       { return icon; }
    public String getCategory()   { return category; }
    public int    getOrder()      { return order; }
    public String getButton()     { return button; }

    public String getSaveAllFile()    { return saveAllFile; }
    public String getSaveGreenFile()  { return saveGreenFile; }
    public String getSaveRedFile()    { return saveRedFile; }
    public String getSaveOrangeFile() { return saveOrangeFile; }
    public String getOpenLinkUrl()    { return openLinkUrl; }
    public String getCallNumber()     { return callNumber; }

    /**
     * These return the internal lists, so a caller that modifies them changes this definition.
     */
    public List<Field>      getFields()    { return fields; }
    public List<OutputField>getOutputMap() { return outputMap; }
    public List<String>     getActions()   { return actions; }

    /**
     * هل الخدمة تدعم إجراء معيّن؟
     */
    public boolean hasAction(String action) {
        // Exact, case-sensitive match against the strings from "actions".
        return actions.contains(action);
    }
}
