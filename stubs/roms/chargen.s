; chargen.s - a STAND-IN for the C64's character ROM (4 KiB), not a copy of it.
; The glyphs are our own 5x7 dot-matrix drawings. What it honours:
;   screen codes 0-63: @ A-Z [ pound ] up-arrow left-arrow space ! " # $ % & '
;   ( ) * + , - . / 0-9 : ; < = > ? at their C64 screen codes;
;   64-127: simple quadrant blocks (bits 0-3 of the code: top-left, top-right,
;   bottom-left, bottom-right), so shifted keys show something;
;   128-255: the reversed (XOR $FF) glyphs of 0-127;
;   the second 2 KiB (lower-case set on the real machine) repeats the first.
; Build: see README.md.

.segment "CHARGEN"

; INV is $00 for the plain half and $FF for the reversed half.
.macro  row     bits
        .byte   (bits) ^ INV
.endmacro

; Screen codes 0-63, one glyph of 8 rows each (bit 7 = leftmost pixel).
.macro  glyphs
  ; 0 @
  row %00111000
  row %01000100
  row %01011100
  row %01010100
  row %01011100
  row %01000000
  row %00111100
  row %00000000
  ; 1 A
  row %00010000
  row %00101000
  row %01000100
  row %01000100
  row %01111100
  row %01000100
  row %01000100
  row %00000000
  ; 2 B
  row %01111000
  row %01000100
  row %01000100
  row %01111000
  row %01000100
  row %01000100
  row %01111000
  row %00000000
  ; 3 C
  row %00111000
  row %01000100
  row %01000000
  row %01000000
  row %01000000
  row %01000100
  row %00111000
  row %00000000
  ; 4 D
  row %01110000
  row %01001000
  row %01000100
  row %01000100
  row %01000100
  row %01001000
  row %01110000
  row %00000000
  ; 5 E
  row %01111100
  row %01000000
  row %01000000
  row %01111000
  row %01000000
  row %01000000
  row %01111100
  row %00000000
  ; 6 F
  row %01111100
  row %01000000
  row %01000000
  row %01111000
  row %01000000
  row %01000000
  row %01000000
  row %00000000
  ; 7 G
  row %00111000
  row %01000100
  row %01000000
  row %01011100
  row %01000100
  row %01000100
  row %00111100
  row %00000000
  ; 8 H
  row %01000100
  row %01000100
  row %01000100
  row %01111100
  row %01000100
  row %01000100
  row %01000100
  row %00000000
  ; 9 I
  row %00111000
  row %00010000
  row %00010000
  row %00010000
  row %00010000
  row %00010000
  row %00111000
  row %00000000
  ; 10 J
  row %00011100
  row %00001000
  row %00001000
  row %00001000
  row %00001000
  row %01001000
  row %00110000
  row %00000000
  ; 11 K
  row %01000100
  row %01001000
  row %01010000
  row %01100000
  row %01010000
  row %01001000
  row %01000100
  row %00000000
  ; 12 L
  row %01000000
  row %01000000
  row %01000000
  row %01000000
  row %01000000
  row %01000000
  row %01111100
  row %00000000
  ; 13 M
  row %01000100
  row %01101100
  row %01010100
  row %01010100
  row %01000100
  row %01000100
  row %01000100
  row %00000000
  ; 14 N
  row %01000100
  row %01000100
  row %01100100
  row %01010100
  row %01001100
  row %01000100
  row %01000100
  row %00000000
  ; 15 O
  row %00111000
  row %01000100
  row %01000100
  row %01000100
  row %01000100
  row %01000100
  row %00111000
  row %00000000
  ; 16 P
  row %01111000
  row %01000100
  row %01000100
  row %01111000
  row %01000000
  row %01000000
  row %01000000
  row %00000000
  ; 17 Q
  row %00111000
  row %01000100
  row %01000100
  row %01000100
  row %01010100
  row %01001000
  row %00110100
  row %00000000
  ; 18 R
  row %01111000
  row %01000100
  row %01000100
  row %01111000
  row %01010000
  row %01001000
  row %01000100
  row %00000000
  ; 19 S
  row %00111100
  row %01000000
  row %01000000
  row %00111000
  row %00000100
  row %00000100
  row %01111000
  row %00000000
  ; 20 T
  row %01111100
  row %00010000
  row %00010000
  row %00010000
  row %00010000
  row %00010000
  row %00010000
  row %00000000
  ; 21 U
  row %01000100
  row %01000100
  row %01000100
  row %01000100
  row %01000100
  row %01000100
  row %00111000
  row %00000000
  ; 22 V
  row %01000100
  row %01000100
  row %01000100
  row %01000100
  row %01000100
  row %00101000
  row %00010000
  row %00000000
  ; 23 W
  row %01000100
  row %01000100
  row %01000100
  row %01010100
  row %01010100
  row %01010100
  row %00101000
  row %00000000
  ; 24 X
  row %01000100
  row %01000100
  row %00101000
  row %00010000
  row %00101000
  row %01000100
  row %01000100
  row %00000000
  ; 25 Y
  row %01000100
  row %01000100
  row %00101000
  row %00010000
  row %00010000
  row %00010000
  row %00010000
  row %00000000
  ; 26 Z
  row %01111100
  row %00000100
  row %00001000
  row %00010000
  row %00100000
  row %01000000
  row %01111100
  row %00000000
  ; 27 [
  row %00111000
  row %00100000
  row %00100000
  row %00100000
  row %00100000
  row %00100000
  row %00111000
  row %00000000
  ; 28 pound
  row %00011000
  row %00100100
  row %00100000
  row %01110000
  row %00100000
  row %00100100
  row %01011000
  row %00000000
  ; 29 ]
  row %00111000
  row %00001000
  row %00001000
  row %00001000
  row %00001000
  row %00001000
  row %00111000
  row %00000000
  ; 30 up-arrow
  row %00010000
  row %00111000
  row %01010100
  row %00010000
  row %00010000
  row %00010000
  row %00010000
  row %00000000
  ; 31 left-arrow
  row %00000000
  row %00010000
  row %00100000
  row %01111100
  row %00100000
  row %00010000
  row %00000000
  row %00000000
  ; 32 space
  row %00000000
  row %00000000
  row %00000000
  row %00000000
  row %00000000
  row %00000000
  row %00000000
  row %00000000
  ; 33 !
  row %00010000
  row %00010000
  row %00010000
  row %00010000
  row %00010000
  row %00000000
  row %00010000
  row %00000000
  ; 34 "
  row %00101000
  row %00101000
  row %00101000
  row %00000000
  row %00000000
  row %00000000
  row %00000000
  row %00000000
  ; 35 #
  row %00101000
  row %00101000
  row %01111100
  row %00101000
  row %01111100
  row %00101000
  row %00101000
  row %00000000
  ; 36 $
  row %00010000
  row %00111100
  row %01010000
  row %00111000
  row %00010100
  row %01111000
  row %00010000
  row %00000000
  ; 37 %
  row %01100000
  row %01100100
  row %00001000
  row %00010000
  row %00100000
  row %01001100
  row %00001100
  row %00000000
  ; 38 &
  row %00110000
  row %01001000
  row %01010000
  row %00100000
  row %01010100
  row %01001000
  row %00110100
  row %00000000
  ; 39 '
  row %00010000
  row %00010000
  row %00100000
  row %00000000
  row %00000000
  row %00000000
  row %00000000
  row %00000000
  ; 40 (
  row %00001000
  row %00010000
  row %00100000
  row %00100000
  row %00100000
  row %00010000
  row %00001000
  row %00000000
  ; 41 )
  row %00100000
  row %00010000
  row %00001000
  row %00001000
  row %00001000
  row %00010000
  row %00100000
  row %00000000
  ; 42 *
  row %00000000
  row %00010000
  row %01010100
  row %00111000
  row %01010100
  row %00010000
  row %00000000
  row %00000000
  ; 43 +
  row %00000000
  row %00010000
  row %00010000
  row %01111100
  row %00010000
  row %00010000
  row %00000000
  row %00000000
  ; 44 ,
  row %00000000
  row %00000000
  row %00000000
  row %00000000
  row %00000000
  row %00010000
  row %00010000
  row %00100000
  ; 45 -
  row %00000000
  row %00000000
  row %00000000
  row %01111100
  row %00000000
  row %00000000
  row %00000000
  row %00000000
  ; 46 .
  row %00000000
  row %00000000
  row %00000000
  row %00000000
  row %00000000
  row %00110000
  row %00110000
  row %00000000
  ; 47 /
  row %00000000
  row %00000100
  row %00001000
  row %00010000
  row %00100000
  row %01000000
  row %00000000
  row %00000000
  ; 48 0
  row %00111000
  row %01000100
  row %01001100
  row %01010100
  row %01100100
  row %01000100
  row %00111000
  row %00000000
  ; 49 1
  row %00010000
  row %00110000
  row %00010000
  row %00010000
  row %00010000
  row %00010000
  row %00111000
  row %00000000
  ; 50 2
  row %00111000
  row %01000100
  row %00000100
  row %00001000
  row %00010000
  row %00100000
  row %01111100
  row %00000000
  ; 51 3
  row %01111100
  row %00001000
  row %00010000
  row %00001000
  row %00000100
  row %01000100
  row %00111000
  row %00000000
  ; 52 4
  row %00001000
  row %00011000
  row %00101000
  row %01001000
  row %01111100
  row %00001000
  row %00001000
  row %00000000
  ; 53 5
  row %01111100
  row %01000000
  row %01111000
  row %00000100
  row %00000100
  row %01000100
  row %00111000
  row %00000000
  ; 54 6
  row %00011000
  row %00100000
  row %01000000
  row %01111000
  row %01000100
  row %01000100
  row %00111000
  row %00000000
  ; 55 7
  row %01111100
  row %00000100
  row %00001000
  row %00010000
  row %00100000
  row %00100000
  row %00100000
  row %00000000
  ; 56 8
  row %00111000
  row %01000100
  row %01000100
  row %00111000
  row %01000100
  row %01000100
  row %00111000
  row %00000000
  ; 57 9
  row %00111000
  row %01000100
  row %01000100
  row %00111100
  row %00000100
  row %00001000
  row %00110000
  row %00000000
  ; 58 :
  row %00000000
  row %00110000
  row %00110000
  row %00000000
  row %00110000
  row %00110000
  row %00000000
  row %00000000
  ; 59 ;
  row %00000000
  row %00110000
  row %00110000
  row %00000000
  row %00110000
  row %00110000
  row %00100000
  row %00000000
  ; 60 <
  row %00001000
  row %00010000
  row %00100000
  row %01000000
  row %00100000
  row %00010000
  row %00001000
  row %00000000
  ; 61 =
  row %00000000
  row %00000000
  row %01111100
  row %00000000
  row %01111100
  row %00000000
  row %00000000
  row %00000000
  ; 62 >
  row %00100000
  row %00010000
  row %00001000
  row %00000100
  row %00001000
  row %00010000
  row %00100000
  row %00000000
  ; 63 ?
  row %00111000
  row %01000100
  row %00000100
  row %00001000
  row %00010000
  row %00000000
  row %00010000
  row %00000000
.endmacro

; Screen codes 64-127: quadrant blocks.
.macro  blocks
.repeat 64, I
  .repeat 4
        row     (I & 1) * $F0 | (I & 2) / 2 * $0F
  .endrepeat
  .repeat 4
        row     (I & 4) / 4 * $F0 | (I & 8) / 8 * $0F
  .endrepeat
.endrepeat
.endmacro

; Upper-case/graphics set, then the same again for the lower-case set.
.repeat 2
INV     .set    $00
        glyphs
        blocks
INV     .set    $FF
        glyphs
        blocks
.endrepeat
