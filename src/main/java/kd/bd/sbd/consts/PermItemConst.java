/*
 * Permission-item ids, one opaque string per action such as view, add, edit, delete, audit,
 * submit, assign, download, import and export. Each action is named only by its id string, which
 * is matched exactly.
 */
package kd.bd.sbd.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 权限项
 *
 */
@SdkDeprecated
public class PermItemConst {

    //查看
    public static final String VIEW = "47150e89000000ac";

    //添加
    public static final String ADDNEW = "47156aff000000ac";

    //修改
    public static final String EDIT = "4715a0df000000ac";

    //删除
    public static final String DELETE = "4715e1f1000000ac";

    //禁用
    public static final String DISABLE = "47160c2b000000ac";

    //审核
    public static final String AUDIT = "47162f66000000ac";

    //反审核
    public static final String UNAUDIT = "47165e8e000000ac";

    //启用
    public static final String ENABLE = "4730fc5d000000ac";

    /**
     * DESKTOP has no label comment, unlike its neighbours. Like every id here, it is a fixed
     * string to be used whole.
     */
    public static final String DESKTOP = "4730fc9d000000ac";

    //打印
    public static final String PRINT = "4730fc9e000000ac";

    //提交
    public static final String SUBMIT = "804f6478000000ac";

    //处理
    public static final String DISPOSE = "80513207000000ac";

    //分配
    public static final String ASSIGN = "80513208000000ac";

    //反分配
    public static final String ANTIASSIGN = "80513209000000ac";
    
    //下载
    public static final String DOWNLOAD = "4730fc9f000007ae";
    
    //引入
    public static final String IMPORT = "4730fc9f000003ae";
    
  	//导出
  	public static final String EXPORT = "4730fc9f000004ae";
}
