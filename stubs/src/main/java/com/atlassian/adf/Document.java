// Stand-in for the ADF document library, which can't be had here: a document as plain JSON.
package com.atlassian.adf;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Data;

@Data
public class Document {
    private int version = 1;
    private String type = "doc";
    private JsonNode content;
}
