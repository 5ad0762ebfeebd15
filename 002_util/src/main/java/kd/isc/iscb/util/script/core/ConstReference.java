/*
 * Gives scripts a named value that is read from the script context by its name and can never be
 * assigned to.
 */
package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.script.Util;

public class ConstReference implements Identifier, Accessor {

   private String _name;

   public ConstReference(String name) {
      _name = name;
   }

   /**
    * Assignment always fails with an UnsupportedOperationException whose localized message names
    * the reference.
    */
   public Object set(ScriptContext ctx, Object value) {
      throw new UnsupportedOperationException(String.format(ResManager.loadKDString("当前上下文环境禁止对“%s”进行赋值。 ", "ConstReference_2", "isc-iscb-util", new Object[0]), _name));
   }

   @Override
   public Object eval(ScriptContext ctx) {
      return Util.get(ctx, _name);
   }

   @Override
   public String name() {
      return _name;
   }

   @Override
   public String toString() {
      return this.name();
   }

}
