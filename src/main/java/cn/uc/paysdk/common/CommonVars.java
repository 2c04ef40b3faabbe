/*
 * A mutable static switch that any code may change at run time.
 */
package cn.uc.paysdk.common;

public class CommonVars {
	/**
	 * 发布版本不输出调试日志
	 */
	public static boolean release = true;
}
