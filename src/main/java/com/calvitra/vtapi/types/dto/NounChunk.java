/*
 * Serializable data holder for a text chunk, its start and end bounds and a list of nouns, with
 * Lombok-generated accessors, builder and constructors.
 */
package com.calvitra.vtapi.types.dto;

import java.io.Serializable;
import java.util.List;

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
public class NounChunk implements Serializable {

  private static final long serialVersionUID = -2361890472215384410L;
  private Integer start;
  private Integer end;
  private String  text;
  private List<String> nouns;
  
}
