/*
 * Holds one user's account, hierarchy and permission data as a serializable bean; Lombok generates
 * its accessors, equals, hashCode and toString from the fields.
 */
package com.m5173.android.zxl.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class User implements Serializable {

  /**
   * Fixed value, so serialized instances stay readable after compatible field changes.
   */
  private static final long serialVersionUID = 521703465949344391L;

  private Long id;

  private String userCode; // 工号

  private String userName; // 名称

  private String mobilePhone; // 手机号码

  private String password; // 用户密码

  private Long parentId; // 上级id

  private String parentName;

  private Integer role; // 角色

  private Boolean hasApprove; // 审批权限

  private Integer level; // 级别

  private Boolean valid; // 是否有效

  private Integer sort; // 位置

  private Long createTime; // 创建时间

  private Long updateTime; // 更新时间

  private String userPermissions; // 权限列表

  /**
   * Nests User objects, so together with parentId a user can carry its subordinate tree.
   */
  private List<User> childUserList; // 子用户列表

  private String token;
  private String oldPassWord;
  private String newPassWord;
  private Integer teamNum;

  /**
   * 饱和度
   */
  private Double saturation;

  private List<String> permissionCodeList; // 权限code集合
}
