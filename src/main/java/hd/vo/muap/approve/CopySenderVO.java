package hd.vo.muap.approve;

import java.io.Serializable;

/**
 * 抄送人
 */
public class CopySenderVO implements Serializable {
}
