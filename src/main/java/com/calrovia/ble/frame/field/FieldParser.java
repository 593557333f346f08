/*
 * Converts slices of a hex frame string into display strings, using FieldSpec lengths and parse
 * types. parseField looks up one named field's spec and offset in a FieldLayout and decodes that
 * slice. parseFieldTable walks the layout's repeated record and returns one row per repetition.
 * Both go through parseFieldAt, which cuts the slice with extractFieldBuilder and picks a decoder
 * by parse type. Decoding failures are caught inside each decoder, which then returns an empty
 * string, while a missing slice or an unknown type gives null.
 */
package com.calrovia.ble.frame.field;

import com.calrovia.ble.core.log.LogDispatcher;
import com.calrovia.ble.event.type.LogLevel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class FieldParser
{
    public static final String	SEPARATOR_TIME_COLON		= ":";
    public static final String	SEPARATOR_TEXT_COMMA		= ",";
    public static final String	SEPARATOR_TEXT_SEMICOLON	= ";";

    /**
     * Parse types read from FieldSpec.getParseType. Each maps to one decoder in parseFieldAt, and
     * a value not listed makes parseFieldAt return null.
     */
    public static final int			PARSE_TYPE_NORMAL			= 0;
    public static final int			PARSE_TYPE_ERROR			= -1;
    public static final int			PARSE_TYPE_TO_ASCII			= 1;
    public static final int			PARSE_TYPE_TO_INTEGER		= 2;
    public static final int			PARSE_TYPE_TO_TIME_HM		= 3;
    public static final int			PARSE_TYPE_TO_FLOAT			= 4;
    public static final int			PARSE_TYPE_TO_S_FLOAT		= 5;
    public static final int			PARSE_TYPE_TO_STATUS_COLLECTION	= 6;
    public static final int			PARSE_TYPE_TO_SLEEP_STATUS	= 7;
    public static final int			PARSE_TYPE_TO_BATTERY_VOLTAGE	= 8;
    public static final int			PARSE_TYPE_TO_DATA_WITH_NEXT_TYPE	= 9;
    public static final int			PARSE_TYPE_TO_BYTE			= 10;
    public static final int			PARSE_TYPE_TO_DELTA_UTC		= 11;
    public static final int			PARSE_TYPE_TO_MAC			= 12;
    public static final int			PARSE_TYPE_TO_MEASUREMENT_STATUS	= 13;

    /**
     * This type defers to the spec's spare type, which FieldLayout.setFieldSpareType sets per
     * field.
     */
    public static final int			PARSE_TYPE_CHANGABLE		= 14;

    /**
     * Each unit of a delta field counts as 5, and a battery reading is measured upward from 1.6.
     * See parseUtcDelta and parseBatteryVoltage.
     */
    public static final int		BASE_UTC_DELTA				= 5;
    public static final float  	BASE_BATTERY_VOLTAGE	    = 1.6f;

    /**
     * A negative spec length becomes end -1, which extractFieldBuilder reads as everything from
     * start to the end of the frame. A null or empty slice yields null whatever the type.
     */
    private static String parseFieldAt(String frame,
            int start, FieldSpec spec)
    {
        int end;
        if (spec.getLength() < 0)
        {
            end = -1;
        } else
        {
            end = start + spec.getLength();
        }

        int parseType = spec.getParseType();
        if (PARSE_TYPE_CHANGABLE == parseType)
        {
            parseType = spec.getSpareType();
        }
        StringBuilder field = extractFieldBuilder(frame,
                start, end);
        if (field != null
                && field.toString() != null
                && field.toString().length() > 0)
        {

            switch (parseType)
            {
                case PARSE_TYPE_ERROR:
                    return null;

                case PARSE_TYPE_NORMAL:
                    return field.toString();

                case PARSE_TYPE_TO_ASCII:
                    return hexToAscii(field);

                case PARSE_TYPE_TO_INTEGER:
                    return parseHexLong(field);

                case PARSE_TYPE_TO_TIME_HM:
                    return parseTimeHm(field,
                            SEPARATOR_TIME_COLON);

                case PARSE_TYPE_TO_FLOAT:
                    return parseScaledDecimal(field);

                case PARSE_TYPE_TO_S_FLOAT:
                    return parseSignedScaled(field);

                case PARSE_TYPE_TO_STATUS_COLLECTION:
                    return parseBitFields(field,
                            SEPARATOR_TEXT_COMMA);

                case PARSE_TYPE_TO_SLEEP_STATUS:
                    // 4,1
                    return parseSignedValue(field,
                            SEPARATOR_TEXT_COMMA);

                case PARSE_TYPE_TO_BATTERY_VOLTAGE:
                    return parseBatteryVoltage(field);

                case PARSE_TYPE_TO_DATA_WITH_NEXT_TYPE:
                    return parseSignedValueAlt(field,
                            SEPARATOR_TEXT_COMMA);

                case PARSE_TYPE_TO_BYTE:
                    return parseByte(field);

                case PARSE_TYPE_TO_DELTA_UTC:
                    return parseUtcDelta(field);

                case PARSE_TYPE_TO_MAC:
                    return parseMac(field);

                case PARSE_TYPE_TO_MEASUREMENT_STATUS:
                    return parseStatusBits(field);
            }

        }
        return null;
    }

    /**
     * A missing frame or layout yields null. The offset comes from FieldLayout.getFieldOffset, so
     * trailing fields already include the repeated block's length.
     */
    public static String parseField(String frame,
            FieldLayout format, String fieldName)
    {
        String value = null;
        if (frame != null && format != null)
        {
            FieldSpec spec = format.findField(fieldName);
            int offset = format.getFieldOffset(fieldName);
            value = parseFieldAt(frame, offset, spec);
        }
        return value;
    }

    /**
     * Every two hex digits become one character with that code, so 414243 gives ABC. With an odd
     * digit count the last pair runs past the end, and the method returns an empty string.
     */
    private static String hexToAscii(StringBuilder hex)
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            if (hex != null)
            {
                for (int i = 0; i < hex.length(); i += 2)
                {
                    String str = hex.substring(i, i + 2);
                    if (str != null && str != "" && str != " ")
                    {
                        int j = Integer.parseInt(str, 16);
                        sb.append((char) j);
                    }
                }
            }
            return sb.toString();
        } catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The first three bytes are hour, minute and an optional second, each written as two decimal
     * digits. 0C05 gives 12:05 and 0C051E gives 12:05:30. If the second fails to parse, the hour
     * and minute already built are returned.
     */
    private static String parseTimeHm(
            StringBuilder hex, String separator)
    {
        String str = "";
        if (hex != null)
        {
            try
            {
                String hour = String.valueOf(Integer.parseInt(
                        hex.substring(0, 2), 16));
                String minute = String.valueOf(Integer.parseInt(
                        hex.substring(2, 4), 16));
                if (hour.length() == 1)
                    hour = "0" + hour;
                if (minute.length() == 1)
                    minute = "0" + minute;
                str = hour + separator + minute;
                if (hex.length() >= 6)
                {
                    String second = String.valueOf(Integer.parseInt(
                            hex.substring(4, 6), 16));
                    if (second.length() == 1)
                        second = "0" + second;
                    str = str + separator + second;
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return str;
    }

    /**
     * Logs and returns null when the frame is null or empty, or when start is past its end. A
     * negative end returns the rest of the frame. An end past the frame is clipped with a warning,
     * so a short frame yields a shorter field instead of nothing.
     */
    private static StringBuilder extractFieldBuilder(String frame,
            int start, int end)
    {
        if (null != frame && frame.length() > 0)
        {
            if (start >= frame.length())
            {
                // 异常数据
                String str = "unparse data=" + frame + "; start index=" + start
                        + "; end index=" + end;
                LogDispatcher.getInstance().dispatch(null,
                        LogLevel.App_Message, false, str, null);
                return null;
            }
            if (end < 0)
            {
                // 特殊字段，以目标段结束该字段
                return new StringBuilder(frame.substring(start));
            }

            if (end > frame.length())
            {
                // "EXCEPTION DATA";
                String str = "warning,unparse data=" + frame + "; start index=" + start
                        + "; end index=" + end;
                LogDispatcher.getInstance().dispatch(null,
                        LogLevel.App_Message, false, str, null);
                return new StringBuilder(frame.subSequence(start, frame.length()));
            }
            return new StringBuilder(frame.subSequence(start, end));
        } else
        {
            // 异常数据
            String str = "unparse data=" + frame + "; start index=" + start
                    + "; end index=" + end;
            LogDispatcher.getInstance().dispatch(null,
                    LogLevel.App_Message, false, str, null);
        }
        return null;
    }

    /**
     * @param frame : 主体数据
     * @param format : 解析格式
     * @return 二维字符串数组，每行对应一组循环字段 */
    public static String[][] parseFieldTable(String frame,
            FieldLayout format)
    {
        // Returns null when the frame or layout is missing, or when the layout's parse type is
        // neither loop mode.
        String[][] table = null;
        if (frame != null && format != null)
        {

            // The record entries, mode, loop count and start offset all come from the layout. The
            // table has one column per record entry.
            List structure = format.getStructures();
            int parseType = format.getLoopParseType();
            int count = format.getLoopCount();
            int start = format.getLoopStart();
            int length = structure.size();

            switch (parseType)
            {
                case FieldLayout.LOOPER_PARSE_TYPE_UPZIPPING: {
                    // In this mode only column 0 is filled, and rows that are never reached stay
                    // null. The array is sized from the loop count, so the count cannot be
                    // negative here.
                    table = new String[count][length];

                    // 首字段为“值,类型”；类型为1时下一字段给出该值重复的行数
                    int row = 0;
                    int lastStep = 0;
                    int parsedCount = 0;
                    do
                    {
                        // The value field must decode to value,type, as
                        // PARSE_TYPE_TO_DATA_WITH_NEXT_TYPE produces. Any other result, including
                        // a slice past the frame's end, ends the walk early.
                        FieldSpec valueField = (FieldSpec) structure.get(0);
                        String subResult = parseFieldAt(frame, start,
                                valueField);
                        if (subResult != null && subResult.length() > 0 && subResult
                                .indexOf(SEPARATOR_TEXT_COMMA) != -1)
                        {
                            String value = subResult.substring(0, subResult
                                    .indexOf(SEPARATOR_TEXT_COMMA));
                            int nextType = Integer.parseInt(subResult.substring(
                                    subResult.indexOf(SEPARATOR_TEXT_COMMA)
                                            + 1));
                            int next = start + valueField.getLength();
                            int step = lastStep;
                            // Type 0 fills a single row. Type 1 reads the second record entry as a
                            // decimal repeat count: the digits 85 decode to 5,1, and a following
                            // count of 3 writes 5 into three rows. Rows never exceed the loop
                            // count.
                            if (nextType == 0)
                            {
                                table[row][0] = value;
                                row++;
                                step = 1;
                            } else if (nextType == 1)
                            {
                                FieldSpec repeatField = (FieldSpec) structure
                                        .get(1);
                                String repeatResult = parseFieldAt(frame,
                                        next, repeatField);
                                // If the repeat field yields nothing, no rows are written, step
                                // falls back to the previous step, and start is not moved past the
                                // count field.
                                if (repeatResult != null
                                        && repeatResult.length() > 0)
                                {
                                    int timeCount = Integer.parseInt(repeatResult);
                                    for (int k = 0; k < timeCount && row < count; k++)
                                    {
                                        table[row][0] = value;
                                        row++;
                                    }
                                    next += repeatField.getLength();
                                    step = timeCount;
                                }
                            }
                            lastStep = step;
                            // parsedCount adds up the rows the encoded data claims, and the walk
                            // stops once it reaches the loop count.
                            parsedCount += step;
                            start = next;
                        } else
                            break;
                    } while (count - parsedCount > 0);
                    break;
                }
                case FieldLayout.LOOPER_PARSE_TYPE_NORMAL: {
                    int cnt = count;
                    // For a run-to-end count, the row count is the frame length after start
                    // divided by the record length, with any partial record dropped. 34 characters
                    // with a 6-character record give 5 rows.
                    if (count <= FieldLayout.LOOP_TIMES_TO_END_OF_PATTERN)
                    {
                        cnt = format.getStructureLength();
                        cnt = (frame.length() - start) / cnt;
                    }

                    table = new String[cnt][length];
                    // Records are read back to back, so offset keeps advancing across rows instead
                    // of restarting for each row. Records past the frame's end give null cells.
                    int offset = start;
                    for (int m = 0; m < cnt; m++)
                    {
                        for (int n = 0; n < length; n++)
                        {
                            final FieldSpec spec = (FieldSpec) structure
                                    .get(n);
                            table[m][n] = parseFieldAt(frame,
                                    offset, spec);
                            offset += spec.getLength();
                        }
                    }
                }

            }
        }
        return table;
    }

    /**
     * The whole slice is read as an unsigned hex number and shown in decimal: 01F4 gives 500.
     * Values above Long.MAX_VALUE fail and give an empty string.
     */
    private static String parseHexLong(StringBuilder hex)
    {
        try
        {
            long l = Long.parseLong(hex.toString(), 16);
            return String.valueOf(l);
        } catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * One byte split into bits 7-5, 4-3 and 2-0, so B5 gives 5,2,5. The masks apply after widening
     * to int, so a negative byte still yields values between 0 and 7.
     */
    private static String parseBitFields(
            StringBuilder hex, String separator)
    {
        try
        {
            byte state = (byte) Integer
                    .parseInt(hex.toString(), 16);
            StringBuilder sb = new StringBuilder();
            byte battery = (byte) ((state & 0xE0) >>> 5);
            byte sleepStatus = (byte) ((state & 0x18) >>> 3);
            byte intensity = (byte) (state & 0x7);
            sb.append(battery).append(separator).append(sleepStatus)
                    .append(separator).append(intensity);
            return sb.toString();
        } catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The first byte is a signed power of ten and the rest an unsigned mantissa: FE04D2 gives 1234
     * * 10^-2 = 12.34. The scale is the exponent's absolute value, so a positive exponent also
     * shows decimals: 01000A gives 100.0.
     */
    private static String parseScaledDecimal(
            StringBuilder hex)
    {
        try
        {
            int i = Integer
                    .parseInt(hex.substring(2), 16);
            byte b = (byte) Integer.parseInt(
                    hex.substring(0, 2), 16);
            double d = i * Math.pow(10.0D, b);
            BigDecimal rounded = BigDecimal.valueOf(d).setScale(
                    Math.abs(b), RoundingMode.HALF_UP);
            return rounded.toPlainString();
        } catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The low 7 bits come first, then the top bit: 85 gives 5,1 and 05 gives 5,0.
     */
    private static String parseSignedValue(
            StringBuilder hex, String separator)
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            byte b1 = (byte) Integer
                    .parseInt(hex.toString(), 16);
            // 4,1
            byte b2 = (byte) (b1 & 0x7F);
            byte b3 = (byte) ((b1 & 0x80) >> 7);
            sb.append(b2).append(separator).append(b3);
            return sb.toString();
        } catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The first hex digit is a 4-bit signed exponent and the rest a 12-bit signed mantissa. F07B
     * gives 123 * 10^-1 = 12.3, and FFFF gives -1 * 10^-1 = -0.1. The sign test covers 12 bits, so
     * the slice is four digits long.
     */
    private static String parseSignedScaled(
            StringBuilder hex)
    {
        try
        {
            int i = Integer
                    .parseInt(hex.substring(1), 16);
            if (i > 0x7FF)
                i -= 0x1000;
            int k = Integer.parseInt(
                    hex.substring(0, 1), 16);
            if (k > 7)
                k -= 16;
            double d = i * Math.pow(10.0D, k);
            BigDecimal rounded = BigDecimal.valueOf(d).setScale(
                    Math.abs(k), RoundingMode.HALF_UP);
            return rounded.toPlainString();
        } catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Same split as parseSignedValue. parseFieldTable's run-length mode reads this value,type
     * output to find repeat counts.
     */
    private static String parseSignedValueAlt(
            StringBuilder hex, String separator)
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            byte packed = (byte) Integer
                    .parseInt(hex.toString(), 16);
            byte value = (byte) (packed & 0x7F);
            byte nextType = (byte) ((packed & 0x80) >> 7);
            sb.append(value).append(separator)
                    .append(nextType);
            return sb.toString();
        } catch (NumberFormatException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Five bit groups from low to high: bit 0, bits 1-3, bit 4, bit 5, bits 6-7. 53 gives
     * 1,1,1,0,1.
     */
    private static String parseStatusBits(
            StringBuilder hex)
    {
        try
        {
            int i = Integer
                    .parseInt(hex.toString(), 16);
            String str = (i & 0x01) + SEPARATOR_TEXT_COMMA
                    + (i >>> 1 & 0x7) + SEPARATOR_TEXT_COMMA
                    + (i >>> 4 & 0x1) + SEPARATOR_TEXT_COMMA
                    + (i >>> 5 & 0x1) + SEPARATOR_TEXT_COMMA
                    + (i >>> 6 & 0x3);
            return str;
        } catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The reading is in hundredths above BASE_BATTERY_VOLTAGE and is rounded to two decimals, so
     * 64 (100) gives 2.6. The rounding also hides the float constant's error, since it widens to
     * slightly above 1.6.
     */
    private static String parseBatteryVoltage(
            StringBuilder hex)
    {
        try
        {
            int i = Integer
                    .parseInt(hex.toString(), 16);
            double d = Math.round((i / 100.0 + BASE_BATTERY_VOLTAGE) * 100) / 100.0;
            return String.valueOf(d);
        } catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The last byte as a signed value: FF gives -1 and 7F gives 127. Longer slices keep only their
     * low byte.
     */
    private static String parseByte(StringBuilder hex)
    {
        try
        {
            byte b = (byte) Integer.parseInt(
                    hex.toString(), 16);
            return String.valueOf(b);
        } catch (NumberFormatException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The hex count times BASE_UTC_DELTA, so 0C gives 60.
     */
    private static String parseUtcDelta(
            StringBuilder hex)
    {
        try
        {
            int i = Integer.parseInt(
                    hex.toString(), 16);
            return String.valueOf(i * BASE_UTC_DELTA);
        } catch (NumberFormatException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A colon goes between each pair of digits, so A1B2C3 gives A1:B2:C3. With an odd digit count
     * the last pair fails, and the method returns an empty string.
     */
    private static String parseMac(StringBuilder hex)
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            int i = hex.length();
            for (int j = 0; j < i; j += 2)
            {
                sb.append(hex.subSequence(j, j + 2));
                if (j < i - 2)
                    sb.append(':');
            }
            return sb.toString();
        } catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }
}
