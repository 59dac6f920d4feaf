/*
 * Input filter that rejects any inserted text containing an asterisk, a double quote or a forward
 * slash.
 */
package app.permission;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文件名输入过滤
 */
public class FileNameFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String speChat = "[*\"/]";//*"/等符号
        Pattern pattern = Pattern.compile(speChat);
        Matcher matcher = pattern.matcher(source.toString());
        // A single bad character drops the whole insertion; pasting a/b inserts nothing, not ab.
        if (matcher.find())
            return "";//非法字符替换为空
        return null;//返回null代表接受原输入
    }
}
