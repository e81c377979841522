/*
 * Answers GET /health with the plain text body OK, for liveness checks.
 */
package com.nordero.lkb.controller;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CommonController {


    @GetMapping("/health")
    public String health() {
        return "OK";
    }
    


}
