/*
 * Serializable Lombok bean that groups users into nested lists, alongside two statistics and a
 * total count.
 */
package com.m5173.android.zxl.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class UserDto implements Serializable {

  private List<List<User>> userLevelMap;

  private Double historyStatistics;
  private Double nextWeekStatistics;
  private Integer totalNum;
}
