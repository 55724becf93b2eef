package net.selvevio.android.pos.operacion;

/**
 * Fixed-width helpers: longer input is cut and shorter input is padded.
 */
public class FCUtils
{
   /**
    * Completa por la izquierda con el relleno que deseemos
    * @param origen La cadena raíz sobre la que completar
    * @param relleno El carácter de relleno (espacio, asterisco, tabulador...)
    * @param longitudFinal Tamaño final que debe tener la cadena
    * @return La cadena origen completada por la izquierda
    */
   public static String fillLeft( Object origen, char relleno, int longitudFinal )
   {
      // String.valueOf turns a null object into the text "null", which is then padded like any
      // other value. Only the String overload returns null.
      return fillLeft(String.valueOf(origen), relleno, longitudFinal);
   }

   /**
    * Completa por la izquierda con el relleno que deseemos
    * @param origen La cadena raíz sobre la que completar
    * @param relleno El carácter de relleno (espacio, asterisco, tabulador...)
    * @param longitudFinal Tamaño final que debe tener la cadena
    * @return La cadena origen completada por la izquierda
    */
   public static String fillLeft( String origen, char relleno, int longitudFinal )
   {
      // A null string is returned as null.
      if ( origen == null )
      {
         origen = null;
      }
      else if ( longitudFinal < origen.length() )
      {
         // Too long: keeps the rightmost characters, so ("12345", ' ', 3) gives "345". A negative
         // width makes substring throw.
         origen = origen.substring(origen.length() - longitudFinal, origen.length());
      }
      else if ( longitudFinal != origen.length() )
      {
         int pads = longitudFinal - origen.length();
         // ("7", '0', 3) gives "007".
         origen = padding(pads, relleno).concat(origen);
      }

      return origen;
   }
   
   /**
    * Completa por la derecha con el relleno que deseemos
    * @param origen La cadena raíz sobre la que completar
    * @param relleno El carácter de relleno (espacio, asterisco, tabulador...)
    * @param longitudFinal Tamaño final que debe tener la cadena
    * @return La cadena origen completada por la derecha
    */
   public static String fillRight( Object origen, char relleno, int longitudFinal )
   {
      return fillRight(String.valueOf(origen), relleno, longitudFinal);
   }

   /**
    * Completa por la derecha con el relleno que deseemos
    * @param origen La cadena raíz sobre la que completar
    * @param relleno El carácter de relleno (espacio, asterisco, tabulador...)
    * @param longitudFinal Tamaño final que debe tener la cadena
    * @return La cadena origen completada por la derecha
    */
   public static String fillRight( String origen, char relleno, int longitudFinal )
   {
      if ( origen == null )
      {
         origen = null;
      }
      else if ( longitudFinal < origen.length() )
      {
         // Too long: keeps the leftmost characters, so ("abcdef", ' ', 4) gives "abcd". A negative
         // width makes substring throw.
         origen = origen.substring(0, longitudFinal);
      }
      else if ( longitudFinal != origen.length() )
      {
         int pads = longitudFinal - origen.length();
         // ("ab", '*', 4) gives "ab**".
         origen = origen.concat(padding(pads, relleno));
      }
      return origen;
   }
   
   /**
    * creates pads using given character
    */
   public static String padding ( int repeat, char padChar ) throws IndexOutOfBoundsException
   {
      // Zero gives an empty string; negative counts are rejected.
      if ( repeat < 0 )
      {
         throw new IndexOutOfBoundsException("Cannot pad a negative amount: " + repeat);
      }
      final char[] buf = new char[repeat];
      for ( int i = 0; i < buf.length; i++ )
      {
         buf[i] = padChar;
      }
      return new String(buf);
   }
}
