/*
 * Holds two custom permission names for this package as string constants in the nested permission
 * class.
 */
package ar.gov.melvono.varela.movil;

/**
 * Permission definitions.
 */
public final class Manifest { 
  public static final class permission {
    public static final String C2D_MESSAGE="ar.gov.melvono.varela.movil.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="ar.gov.melvono.varela.movil.permission.MAPS_RECEIVE";
  }
}
