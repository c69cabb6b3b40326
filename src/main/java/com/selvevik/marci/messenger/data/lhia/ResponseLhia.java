package com.selvevik.marci.messenger.data.lhia;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * LHIA's answer to a question: a text, REDIRECT_ASESOR, or products with an event.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
public class ResponseLhia {
    private String response;
    private List<LhiaProduct> listProductVectorial;

    /**
     * precio stays as LHIA gives it, so 1500 prints "1500".
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    @NoArgsConstructor
    public static class LhiaProduct {
        private Long id;
        private String titulo;
        private String precio;
        private String imagenUrl;
        private String link;
    }
}
