/*
 * Enforces a maximum length on an EditText and keeps an optional counter TextView up to date. Only
 * afterTextChanged does any work. Text longer than maxLength is cut to its first maxLength
 * characters, the cursor is put back (clamped to the new end), a toast is shown and the counter is
 * updated. The counter always reads "length/300", whatever maxLength is.
 */
package com.teltenex.compass.altitude;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class TextLimitWatcher implements TextWatcher {
    private int maxLength;//最大限制长度

    private EditText editText;

    private TextView counter;//实时计数器

    private Context context;

    public TextLimitWatcher(Context context, EditText editText, int maxLength, TextView counter) {
        this.context=context;
        this.editText = editText;//初始化对象
        this.maxLength = maxLength;
        this.counter = counter;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        int length = s.length();

        if (length > maxLength) {//如果超过最大长度，截取前maxLength个字符串
            int editEnd = Selection.getSelectionEnd(s);
            String text = s.toString().substring(0, maxLength);
            // setText fires afterTextChanged again with the shortened text, which then takes the
            // else branch. For example, with maxLength 10 and 12 characters and the cursor at 12,
            // the text becomes 10 characters and the cursor is clamped to 10.
            editText.setText(text);
            int newLength = text.length();
            if (editEnd > newLength) {
                editEnd = newLength;
            }
            Selection.setSelection(editText.getText(), editEnd);//获取返回对象的Text并设置新的光标位置
            Toast.makeText(context, "文字数不能超过  " + maxLength, Toast.LENGTH_SHORT).show();
            if (counter != null) {
                // The counter's denominator is the fixed value 300, not maxLength.
                counter.setText(maxLength + "/" + 300);
            }
        } else {
            if (counter != null) {
                counter.setText(length + "/" + 300);
            }
        }
    }
}
