/*
 * Request body holding only a list of string ids.
 */
package com.nordero.lkb.dto;

import java.util.List;

import lombok.Data;

@Data
public class IdsDTO {

    private List<String> ids;
}
