/*
 * Holds a mail body as plain text with an optional HTML form, both stored by Simple XML as
 * optional elements. Also supplies the text edits used when building replies: quoting lines,
 * adding text at the start or end, and finding the URL under a cursor position.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

import org.jsoup.Jsoup;
import org.simpleframework.xml.Element;

public class MailText {
    @Element(required=false)
    public String text = "";

    // 空の場合は設定しない(=空文字列）
    @Element(required=false)
    public String html = "";

    public MailText() {}
    public MailText(String string) {
        text = string;
    }

    public MailText copy() {
        MailText mailText = new MailText();
        mailText.text = text;
        mailText.html = html;
        return mailText;
    }

    /**
     * Returns true when the text is empty or equals the given string. Text "abc" with "abc" gives
     * true; non-empty text with null gives false.
     */
    public boolean isEmpty(String string) {
        if (text.length() > 0) {
            if (string == null || !text.equals(string))
                return false;
        }
        return true;
    }

    public void clear() {
        text = "";
        html = "";
    }

    /**
     * Keeps the raw HTML and derives the plain text from it through Jsoup, which normalizes
     * whitespace.
     */
    public void parseHtml(String htmlText) {
        html = htmlText;
        text = Jsoup.parse(html).text();
    }

    // 複数の行単位 (改行文字区切り） で>付加
    public MailText quoteLines(String quote) {
        // A split limit of 0 drops trailing empty pieces, so "a\nb\n" becomes "> a\n> b\n". Empty
        // text still yields one "> \n" line. A prefix of "Bob" gives "Bob> a".
        String lines[] = text.split("\n", 0);
        final String quoteMark = "> ";
        if (quote == null)
            quote = "";
        quote = quote + quoteMark;
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(quote);
            sb.append(line);
            sb.append("\n");
        }
        return new MailText(sb.toString());
    }

    /**
     * Changes this object and returns it for chaining, whereas quoteLines returns a new object.
     */
    public MailText insertFirst(String addrText) {
        text = addrText + text;
        return this;
    }

    public MailText insertLast(String addrText) {
        text += addrText;
        return this;
    }

    // カーソルポジションにURLテキストがあれば返す
    public String isUrl(int cursorPos) {
        int index = 0;
        String searchText = text;
        for (;;) {
            int startIndex = searchText.indexOf("http:");
            int startIndex2 = searchText.indexOf("https:");
            if (startIndex < 0 && startIndex2 < 0)
                break;
            if (startIndex < 0 || (startIndex2 >= 0 && startIndex >= startIndex2))
                startIndex = startIndex2;

            int endIndex = startIndex;
            for ( ; endIndex < searchText.length(); endIndex ++) {
                char c = searchText.charAt(endIndex);
                if (!isUrlChar(c))
                    break;
            }

            if ((index + startIndex) <= cursorPos &&
                 cursorPos < (index + endIndex)) {
                return searchText.substring(startIndex, endIndex);
            }

            startIndex += 5;
            searchText = searchText.substring(startIndex);
            index += startIndex;
        }
        return null;
    }

    /**
     * Only ASCII letters, digits and the listed punctuation count, so a space or any non-ASCII
     * character ends a URL.
     */
    protected boolean isUrlChar(char c) {
        if ('0' <= c && c <= '9')
            return true;
        if ('A' <= c && c <= 'Z')
            return true;
        if ('a' <= c && c <= 'z')
            return true;
        switch (c) {
            case '!':
            case '#':
            case '$':
            case '%':
            case '&':
            case '\'':
            case '(':
            case ')':
            case '*':
            case '+':
            case ',':
            case '-':
            case '.':
            case '/':
            case ':':
            case ';':
            case '=':
            case '?':
            case '@':
            case '[':
            case ']':
            case '_':
            case '~':
                return true;
        }
        return false;
    }
}
