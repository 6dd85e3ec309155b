/*
 * Holds one ad as Gson builds it from the objeto text of the server reply, matching JSON keys to
 * these field names; AdsCaldeLio reads only link, which it loads, and tiempoSegundos.
 */
package com.caldelio.adsmanejasv.model;

public class PublicidadDTO {

    private String anuncio;

    private String link;

    /**
     * Seconds the ad stays shown before the next fetch; multiplied by 1000 to set the timer
     * length.
     */
    private long tiempoSegundos;

    private String tipo;

    public String getAnuncio() {
        return anuncio;
    }

    public void setAnuncio(String anuncio) {
        this.anuncio = anuncio;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public long getTiempoSegundos() {
        return tiempoSegundos;
    }

    public void setTiempoSegundos(long tiempoSegundos) {
        this.tiempoSegundos = tiempoSegundos;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }
}
