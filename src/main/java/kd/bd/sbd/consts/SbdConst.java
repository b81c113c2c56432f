package kd.bd.sbd.consts;

/**
 * 供应链基础资料常量基类
 */
public class SbdConst {
}
