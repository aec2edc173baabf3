/*
 * The id and name of one of a user's document scans, as listed by the documents endpoint.
 */
package com.calvitra.vtapi.types.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocIdName implements Serializable {

    private static final long serialVersionUID = 939275755714408744L;

    private Long id;
    private String name;
}
