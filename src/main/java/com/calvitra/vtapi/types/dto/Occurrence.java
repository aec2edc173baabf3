/*
 * Serializable data holder locating a span by paragraph index plus start and end bounds, with
 * Lombok-generated accessors, equality, builder and both constructors.
 */
package com.calvitra.vtapi.types.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Occurrence implements Serializable {

  private static final long serialVersionUID = -2963014467581870533L;
  private Long paragraphIndex;
  private Integer start;
  private Integer end;
  
}
