/*
 * Maps each comparison operator, identified by a numeric string id, to a localized display name
 * and a generator that turns a variable name and a value into expression text in JavaScript-like
 * syntax. Callers look up a constant with of(id), get its label from getShowName, and build the
 * filter text with getJs(varName, value). The value is pasted in verbatim, so string literals must
 * already carry their quotes. Most date operators ignore the value and compare the variable
 * against today's date rendered as text. isNotSupportType marks ids whose generated text callers
 * should not rely on.
 */
package kd.bd.assistant.plugin.constant;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bd.master.enums.MultiLangEnumBridge;

/**
 * 查询参数
 * 比较符
 **/
public enum CompareTypeEnum {


    /***
     * 字段
     */
    EQUAL("67",new MultiLangEnumBridge("等于", "CompareTypeEnum_0",
                    "bd-assistant-formplugin"),
            (varName,value) -> varName +" == "+value),
    NOTEQUAL("83", new MultiLangEnumBridge("不等于", "CompareTypeEnum_1",
                    "bd-assistant-formplugin"),
            (varName,value) -> varName +" != "+value),
    /**
     * The value is a comma-separated list placed inside array brackets, so IN with var f and value
     * 'a','b' gives (['a','b'].some(function(v) { return f.toString().indexOf(v) >= 0; })); an
     * element matches when it occurs anywhere in the variable's text, not only on exact equality.
     */
    IN("17", new MultiLangEnumBridge("在...中", "CompareTypeEnum_2",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("([%s].some(function(v) { return %s.toString().indexOf(v) >= 0; }))",value,varName)),
    NOTIN("34", new MultiLangEnumBridge("不在...中", "CompareTypeEnum_3",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("(! [%s].some(function(v) { return %s.toString().indexOf(v) >= 0; }))",value,varName)),
    /**
     * The value is ignored; emptiness means equality with the empty string, so ISNULL on f gives f
     * == ''.
     */
    ISNULL("37", new MultiLangEnumBridge("为空", "CompareTypeEnum_4",
                    "bd-assistant-formplugin"),
            (varName, value) -> varName +" == ''"),
    ISNOTNULL("9", new MultiLangEnumBridge("不为空", "CompareTypeEnum_5",
                    "bd-assistant-formplugin"),
            (varName, value) -> varName +" != ''"),
    /**
     * The value is inserted as the indexOf argument and must be a quoted literal, for example
     * f.toString().indexOf('ab') >= 0.
     */
    LIKE("59", new MultiLangEnumBridge("包含", "CompareTypeEnum_6",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("%s.toString().indexOf(%s) >= 0",varName,value)),
    NOTLIKE("58", new MultiLangEnumBridge("不包含", "CompareTypeEnum_7",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("%s.toString().indexOf(%s) < 0",varName,value)),
    /**
     * LEFTLIKE and RIGHTLIKE map to the string startsWith and endsWith calls on the variable, with
     * the value as the argument.
     */
    LEFTLIKE("60", new MultiLangEnumBridge("左包含", "CompareTypeEnum_8",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("%s.startsWith(%s)",varName,value)),
    RIGHTLIKE("211", new MultiLangEnumBridge("右包含", "CompareTypeEnum_9",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("%s.endsWith(%s)",varName,value)),
    GREATER("21", new MultiLangEnumBridge("大于", "CompareTypeEnum_10",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("%s > %s", varName,value)),
    LESS("36", new MultiLangEnumBridge("小于", "CompareTypeEnum_11",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("%s < %s", varName,value)),
    GREATEROREQUAL("65", new MultiLangEnumBridge("大于等于", "CompareTypeEnum_12",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("%s >= %s", varName,value)),
    LESSOREQUAL("19", new MultiLangEnumBridge("小于等于", "CompareTypeEnum_13",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("%s <= %s", varName,value)),


    /***
     * 日期
     */
    TODAY("13", new MultiLangEnumBridge("今天", "CompareTypeEnum_14",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("%s == new Date().toISOString().split('T')[0]",varName)),
    /**
     * Yesterday and tomorrow are found by shifting the current time by 86,400,000 ms, one day, and
     * keeping the date part of the ISO text before the T.
     */
    YESTERDAY("11", new MultiLangEnumBridge("昨天", "CompareTypeEnum_15",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("%s == new Date(new Date().getTime() - 24*60*60*1000).toISOString().split(\"T\")[0]",varName)),
    TOMORROW("25", new MultiLangEnumBridge("明天", "CompareTypeEnum_25",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("%s == new Date(new Date().getTime() + 24*60*60*1000).toISOString().split(\"T\")[0]",varName)),
    /**
     * The bounds are the Monday and Sunday of the current week as yyyy-MM-dd text, so the variable
     * is compared as a string; this id is in the unsupported set.
     */
    THISWEEK("10", new MultiLangEnumBridge("本周", "CompareTypeEnum_16",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("%s >= java.time.LocalDate.now().with(java.time.DayOfWeek.MONDAY).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM-dd\"))" +
                    "&& %s <= java.time.LocalDate.now().with(java.time.DayOfWeek.SUNDAY).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM-dd\"))",varName,varName)),
    /**
     * LASTWEEK and NEXTWEEK shift both weekly bounds by seven days in the matching direction.
     */
    LASTWEEK("61", new MultiLangEnumBridge("上周", "CompareTypeEnum_17",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("%s >= java.time.LocalDate.now().with(java.time.DayOfWeek.MONDAY).minusDays(7).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM-dd\"))" +
                    "&& %s <= java.time.LocalDate.now().with(java.time.DayOfWeek.SUNDAY).minusDays(7).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM-dd\"))",varName,varName)),
    NEXTWEEK("73", new MultiLangEnumBridge("下周", "CompareTypeEnum_26",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("%s >= java.time.LocalDate.now().with(java.time.DayOfWeek.MONDAY).plusDays(7).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM-dd\"))" +
                    "&& %s <= java.time.LocalDate.now().with(java.time.DayOfWeek.SUNDAY).plusDays(7).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM-dd\"))",varName,varName)),
    /**
     * Matches when the year and the zero-based month of the parsed variable equal those of the
     * current date.
     */
    THISMONTH("63", new MultiLangEnumBridge("本月", "CompareTypeEnum_18",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("new Date(%s).getFullYear() == new Date().getFullYear() && new Date(%s).getMonth() == new Date().getMonth()",varName,varName)),
    /**
     * Months are flattened to year*12+month so the comparison handles a year boundary: in January
     * (month 0) the target is year*12-1, which equals the previous year's December.
     */
    LASTMONTH("92", new MultiLangEnumBridge("上月", "CompareTypeEnum_19",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("new Date(%s).getFullYear()*12+new Date(%s).getMonth() == new Date().getFullYear()*12+new Date().getMonth()-1",varName,varName)),
    NEXTMONTH("8", new MultiLangEnumBridge("下月", "CompareTypeEnum_27",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("new Date(%s).getFullYear()*12+new Date(%s).getMonth() == new Date().getFullYear()*12+new Date().getMonth()+1",varName,varName)),
    /**
     * The range starts two months before the current month and ends before next month, so it
     * covers three calendar months including this one, compared as yyyy-MM text.
     */
    LASTTHREEMONTH("24", new MultiLangEnumBridge("过去三个月", "CompareTypeEnum_20",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("%s >= java.time.YearMonth.now().minusMonths(2).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))" +
                    "&& %s < java.time.YearMonth.now().plusMonths(1).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))",varName,varName)),
    /**
     * Produces empty expression text; its id is listed among the unsupported types.
     */
    NEXTTHREEMONTH("26", new MultiLangEnumBridge("未来三个月", "CompareTypeEnum_37",
                    "bd-assistant-formplugin"),
            (varName, value) -> ""),
    /**
     * (month-1)%3 is the offset into the quarter, written %% so String.format emits a single %;
     * for month 5 the offset is 1, giving a start of month 4 and an exclusive end of month
     * 4+2=6+1, month 7.
     */
    THISQUARTER("77", new MultiLangEnumBridge("本季度", "CompareTypeEnum_21",
                    "bd-assistant-formplugin"),
            (varName, value) ->
                    String.format("%s >= java.time.YearMonth.now().minusMonths((java.time.YearMonth.now().getMonthValue()-1)%%3).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))" +
                            "&& %s < java.time.YearMonth.now().plusMonths(3-(java.time.YearMonth.now().getMonthValue()-1)%%3).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))",varName,varName)),
    /**
     * Adding 3 to the backward offset moves one quarter earlier: for month 5 the start is 5-4,
     * month 1, and the exclusive end is 5+(2-3), month 4.
     */
    LASTQUARTER("78", new MultiLangEnumBridge("上季度", "CompareTypeEnum_22",
                    "bd-assistant-formplugin"),
            (varName, value) ->
                    String.format("%s >= java.time.YearMonth.now().minusMonths((java.time.YearMonth.now().getMonthValue()-1)%%3+3).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))" +
                            "&& %s < java.time.YearMonth.now().plusMonths(3-(java.time.YearMonth.now().getMonthValue()-1)%%3-3).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))",varName,varName)),
    /**
     * Subtracting 3 moves one quarter later: for month 5 the start is 5-(1-3), month 7, and the
     * exclusive end is 5+(2+3), month 10.
     */
    NEXTQUARTER("79", new MultiLangEnumBridge("下季度", "CompareTypeEnum_28",
                    "bd-assistant-formplugin"),
            (varName, value) ->
                    String.format("%s >= java.time.YearMonth.now().minusMonths((java.time.YearMonth.now().getMonthValue()-1)%%3-3).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))" +
                            "&& %s < java.time.YearMonth.now().plusMonths(3-(java.time.YearMonth.now().getMonthValue()-1)%%3+3).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))",varName,varName)),
    /**
     * startsWith converts the numeric year to text, so a value whose text begins with the
     * four-digit year matches.
     */
    THISYEAR("66", new MultiLangEnumBridge("今年", "CompareTypeEnum_23",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("%s.startsWith(new Date().getFullYear())",varName)),
    LASTYEAR("68", new MultiLangEnumBridge("去年", "CompareTypeEnum_24",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("%s.startsWith(new Date().getFullYear()-1)",varName)),
    NEXTYEAR("69", new MultiLangEnumBridge("明年", "CompareTypeEnum_29",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("%s.startsWith(new Date().getFullYear()+1)",varName)),
    /**
     * Today is the yyyy-MM-dd part of toISOString, which reflects UTC, and the comparison is a
     * text comparison of date strings.
     */
    LESSTHANOREQUALTODAY("107", new MultiLangEnumBridge("小于等于今天", "CompareTypeEnum_30",
                    "bd-assistant-formplugin"),
            (varName, value) ->  String.format("%s <= new Date().toISOString().split('T')[0]",varName)),
    MORETHANOREQUALTODAY("108", new MultiLangEnumBridge("大于等于今天", "CompareTypeEnum_31",
                    "bd-assistant-formplugin"),
            (varName, value) ->  String.format("%s >= new Date().toISOString().split('T')[0]",varName)),
    /**
     * The value must hold at least two comma-separated parts; value 1,5 on x gives x >= 1 && x <=
     * 5, and a value without a comma throws ArrayIndexOutOfBoundsException at split(...)[1].
     */
    BETWEEN("1", new MultiLangEnumBridge("从...到...", "CompareTypeEnum_32",
                    "bd-assistant-formplugin"),
            (varName, value) -> String.format("%s >= %s && %s <= %s", varName,value.split(",")[0], varName,value.split(",")[1])),


    /***
     * 组织
     */
    ORGEQUAL("110", new MultiLangEnumBridge("等于", "CompareTypeEnum_0",
                    "bd-assistant-formplugin"),
            (varName,value) -> varName +" == "+value),
    /**
     * The organization operators reuse the generic generators and resource keys but have their own
     * ids so they can be looked up separately.
     */
    ORGIN("111", new MultiLangEnumBridge("在...中", "CompareTypeEnum_2",
            "bd-assistant-formplugin"),
            (varName, value) -> String.format("([%s].some(function(v) { return %s.toString().indexOf(v) >= 0; }))",value,varName)),
    ORGINNOTEQUAL("114", new MultiLangEnumBridge("不等于", "CompareTypeEnum_1",
            "bd-assistant-formplugin"),
            (varName,value) -> varName +" != "+value),
    ORGINNOTIN("115", new MultiLangEnumBridge("不在...中", "CompareTypeEnum_3",
            "bd-assistant-formplugin"),
            (varName, value) -> String.format("(! [%s].some(function(v) { return %s.toString().indexOf(v) >= 0; }))",value,varName)),


    // 字段比较
    FIELDEQUAL("-1", new MultiLangEnumBridge("字段等于", "CompareTypeEnum_33",
                    "bd-assistant-formplugin"),
            (varName,value) -> String.format("%s == %s",varName,value.replaceAll("'",""))),
    /**
     * The field operators strip every single quote from the value so it is emitted as a bare name;
     * value 'amount' on x gives x != amount, comparing two variables.
     */
    FIELDNOTEQUAL("-2", new MultiLangEnumBridge("字段不等于", "CompareTypeEnum_34",
                    "bd-assistant-formplugin"),
            (varName,value) -> String.format("%s != %s",varName,value.replaceAll("'",""))),
    FIELDGREATEROREQUAL("-3", new MultiLangEnumBridge("字段大于等于", "CompareTypeEnum_35",
                    "bd-assistant-formplugin"),
            (varName,value) -> String.format("%s >= %s",varName,value.replaceAll("'",""))),
    FIELDGREATER("-4", new MultiLangEnumBridge("字段大于", "CompareTypeEnum_36",
                    "bd-assistant-formplugin"),
            (varName,value) -> String.format("%s > %s",varName,value.replaceAll("'",""))),


    // 复选框
    CHECKBOXEQUAL("105", new MultiLangEnumBridge("等于", "CompareTypeEnum_0",
                    "bd-assistant-formplugin"),
            (varName,value) -> varName +" == "+value),
    /**
     * The checkbox operators reuse the plain equality generators under their own ids.
     */
    CHECKBOXNOTEQUAL("106", new MultiLangEnumBridge("不等于", "CompareTypeEnum_1",
                    "bd-assistant-formplugin"),
            (varName,value) -> varName +" != "+value),
    ;


    /**
     * Indexes every constant by id; the ids are distinct, so each lookup yields one constant, and
     * a duplicate id would let the later constant overwrite the earlier.
     */
    private static final Map<String, CompareTypeEnum> map = new HashMap<>();
    static {
        // Enum constants are built before static blocks run, so values() is fully populated here.
        for (CompareTypeEnum val : values()) {
            map.put(val.getId(),val);
        }
    }
    /**
     * Holds the ids of the this/last/next week, this/last/next month, three-month and quarter
     * operators.
     */
    private static final Set<String> NotSupportType;
    static {
        NotSupportType = new HashSet<>(Arrays.asList("10", "61","73", "92", "8", "24", "77", "78", "79", "63","26"));
    }

    private String id;

    private  MultiLangEnumBridge showNameBridge;

    /**
     * Takes the variable name and the raw value text and returns the expression text.
     */
    private BiFunction<String, String, String> func;

    public String getId() {
        return id;
    }

    CompareTypeEnum(String id, MultiLangEnumBridge showNameBridge, BiFunction<String, String, String> func) {
        this.id = id;
        this.func = func;
        this.showNameBridge =showNameBridge;
    }

    /**
     * The value may be ignored by date and null-check operators; for them any value, including
     * null, yields the same text.
     */
    public String getJs(String varName, String value){
        return func.apply(varName, value);
    }
    /**
     * Resolves the label through the bridge on every call.
     */
    public String getShowName(){
        return showNameBridge.loadKDString();
    }

    /**
     * Returns null for an unknown id; containById can be checked first.
     */
    public static CompareTypeEnum of(String id){
        return map.get(id);
    }

    public static boolean containById(String id){
        return map.containsKey(id);
    }

    /**
     * A true result means callers should not rely on the expression text from getJs for this id.
     */
    public static boolean isNotSupportType(String id){
        return NotSupportType.contains(id);
    }


}
