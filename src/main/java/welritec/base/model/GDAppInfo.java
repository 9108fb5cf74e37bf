package welritec.base.model;

/**
 * sdk的基础信息
 */
public class GDAppInfo {
	/**
	 * sdk日志的tag
	 */
	public static final String baseTag = "GDSDK";
}
