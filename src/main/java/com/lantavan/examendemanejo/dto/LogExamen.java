package com.lantavan.examendemanejo.dto;

/**
 * An event sent to the server: its text and its level ("info", "error").
 */
public class LogExamen {

    private String descripcion;

    private String nivel;

    public LogExamen(String descripcion, String nivel) {
        this.descripcion = descripcion;
        this.nivel = nivel;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getNivel() {
        return nivel;
    }
}
