/*
 * Converts a colour string into a java.awt.Color. Null or "auto" gives black, and a string of only
 * hex digits is read as RRGGBB when 6 long or RGB when 3 long. Any other string is looked up as a
 * colour name, first in Colors.COLORS by its lowercased form, then as a public static field of
 * java.awt.Color. Every failure returns a new black Color instead of throwing.
 */
package com.ibm.dv.filter.html.color;

import java.awt.Color;
import java.lang.reflect.Field;

public class ColorManager{
	/**
	 * @param color 色を表す色名、もしくはRGBの16進数文字列
	 * @return java.awt.Colorのインスタンス。エラーが発生した場合は、黒で初期化したColorインスタンスが返ります。
	 */
	public static Color convertFromString(String color){
		if(color==null){
			return new Color(0,0,0);
		}
		try{
			if(color.equals("auto")){
				return new Color(0,0,0);
			}else if (isHexString(color)) {
				// A hex-only string of any other length, including the empty string, gives black
				// without trying a name lookup.
				if (color.length() == 6) {
					return convertFromRRGGBB(color);
				} else if (color.length() == 3) {
					return convertFromRGB(color);
				} else {
					return new Color(0, 0, 0);
				}
			} else {
				// Reached only when some character is not a hex digit, so an all-hex word of
				// length 3 such as "bad" is read as a colour code, not a name.
				return convertFromColorName(color);
			}
		}catch(Exception e){
			// 例外の発生時は、黒色で初期化したColorインスタンスを
			// 返して、処理を終了させる。そのため、例外は握りつぶす
		}
		return new Color(0, 0, 0);
	}
	
	/**
	 * 渡されたstrが、16進数の文字だけから成るか判定します。
	 */
	private static boolean isHexString(String str){
		String compStr = str.toLowerCase();
		for(int i=0; i<compStr.length(); i++){
			char c = compStr.charAt(i);
			// 0 - 9 もしくはa - fの範囲内にない場合はfalse
			if(('0'<=c && c<='9')||('a'<=c && c<='f')){
				continue;
			}else{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 16進数のRRGGBB表記から色を生成します
	 */
	private static Color convertFromRRGGBB(String str){
		String r = null;
		String g = null;
		String b = null;
		try{
			r = str.substring(0,2);
			g = str.substring(2,4);
			b = str.substring(4,6);
			// Each pair is read as base 16: "ff8000" gives (255,128,0).
			return new Color(Integer.valueOf(r,16).intValue(),Integer.valueOf(g,16).intValue(),Integer.valueOf(b,16).intValue());
		}catch(Exception e){
			// 例外の発生時は、黒色で初期化したColorインスタンスを返して、
			// 例外は握りつぶす
			return new Color(0, 0, 0);
		}
	}
	
	/**	
	 * 16進数のRGB表記から色を生成します
	 */
	private static Color convertFromRGB(String str){
		String r = null;
		String g = null;
		String b = null;
		try{
			r = str.substring(0,1);
			g = str.substring(1,2);
			b = str.substring(2,3);
			// Each short-form digit is multiplied by 17, so "fff" gives (255,255,255), white.
			return new Color(Integer.valueOf(r,16).intValue()*17, Integer.valueOf(g,16).intValue()*17, Integer.valueOf(b,16).intValue()*17);
		}catch(Exception e){
			// 例外の発生時は、黒色で初期化したColorインスタンスを返して、
			// 例外は握りつぶす
			return new Color(0, 0, 0);
		}
	}
	
	/**
	 * 色名から、色を生成する
	 */
	private static Color convertFromColorName(String str){
		try{
			// まずは独自拡張のフィールドを検索
			Color color = Colors.COLORS.get(str.toLowerCase());
			if(color != null) {
				return color;
			}
			// Color に静的にフィールド定義されている場合は、そのデータを使用
			Field field = Class.forName("java.awt.Color").getField(str);
			return (Color)field.get(null);
		}catch(NoSuchFieldException e){
			// 該当する色名がない場合は黒を返す
		}catch(Exception e){
			// 例外は握りつぶす
		}
		return new Color(0,0,0);
	}
}
