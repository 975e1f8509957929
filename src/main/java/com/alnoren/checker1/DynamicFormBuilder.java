package com.alnoren.checker1;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * يبني حقول نموذج الخدمة داخل الحاوية: عنوان ثم حقل إدخال لكل Field.
 * select → Spinner بخياراته، number → حقل أرقام، غير ذلك → حقل نصي.
 */
public class DynamicFormBuilder {

    private final Context context;
    private final LinearLayout container;
    private final List<ServiceDefinition.Field> fields = new ArrayList<>();
    private final List<View> inputs = new ArrayList<>();

    public DynamicFormBuilder(Context context, LinearLayout container) {
        this.context = context;
        this.container = container;
    }

    /**
     * Each field adds a label and then its input. fields and inputs grow together, so index i in
     * both lists is the same field. An empty label falls back to the field name.
     */
    public void build(List<ServiceDefinition.Field> list) {
        for (ServiceDefinition.Field f : list) {
            TextView label = new TextView(context);
            label.setText(f.getLabel().isEmpty() ? f.getName() : f.getLabel());
            label.setTextColor(0xFF00D4FF);
            label.setTextSize(12);
            label.setPadding(4, 12, 4, 6);
            container.addView(label);

            View input;
            if ("select".equals(f.getType())) {
                Spinner spinner = new Spinner(context);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                        android.R.layout.simple_spinner_item, f.getOptions());
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                // indexOf gives -1 when the default is not one of the options, and the spinner
                // then stays on its first item.
                int def = f.getOptions().indexOf(f.getDefaultValue());
                if (def >= 0) spinner.setSelection(def);
                input = spinner;
            } else {
                EditText et = new EditText(context);
                // Only the exact type "number" gets a numeric keyboard. Any other type that is not
                // select, or no type, is plain text.
                et.setInputType("number".equals(f.getType())
                        ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
                et.setHint(f.getHint());
                et.setText(f.getDefaultValue());
                et.setTextColor(0xFFE0E8F0);
                et.setHintTextColor(0xFF3A5A7A);
                et.setBackgroundResource(R.drawable.input_bg);
                et.setPadding(20, 20, 20, 20);
                input = et;
            }
            input.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            container.addView(input);
            fields.add(f);
            inputs.add(input);
        }
    }

    /** null عند صحة كل الحقول، وإلا رسالة تذكر عنوان الحقل */
    public String validate() {
        // Values come from collectValues, so text is trimmed and a field of only spaces counts as
        // empty. Fields are checked in build order, and the first failure is returned.
        Map<String, String> values = collectValues();
        for (ServiceDefinition.Field f : fields) {
            String value = values.get(f.getName());
            String label = f.getLabel().isEmpty() ? f.getName() : f.getLabel();
            if (value.isEmpty()) return "يرجى تعبئة حقل: " + label;
            // "imei" validation needs exactly 15 ASCII digits. "1234" fails, and so does a
            // 16-digit value.
            if ("imei".equals(f.getValidation()) && !value.matches("[0-9]{15}"))
                return "رقم IMEI غير صالح في حقل: " + label + " — يجب أن يتكون من 15 رقماً";
        }
        return null;
    }

    public Map<String, String> collectValues() {
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < fields.size(); i++) {
            View input = inputs.get(i);
            // A spinner with no selection gives null, which is stored as "". Values are keyed by
            // field name, so for two fields with the same name the later input's value is kept, in
            // the first one's position.
            Object v = input instanceof Spinner
                    ? ((Spinner) input).getSelectedItem()
                    : ((EditText) input).getText().toString().trim();
            values.put(fields.get(i).getName(), v == null ? "" : v.toString());
        }
        return values;
    }
}
