; kernal.s - a STAND-IN for the C64's KERNAL ROM ($E000-$FFFF), not a copy of it.
; It honours only what this emulator and simple C64 programs meet:
;   vectors NMI/RESET/IRQ at $FFFA-$FFFF; CHRIN $FFCF, CHROUT $FFD2, LOAD $FFD5
;   (the emulator's CPU traps $FFD5 itself; run here it fails with carry set),
;   GETIN $FFE4;
;   reset: processor port, CIAs (timer A of CIA 1 interrupting ~60 times a
;   second), VIC as at power-on, clear screen, then BASIC's cold start ($A000);
;   IRQ: pushes A/X/Y, goes through $0314 (BRK through $0316) to the handler
;   at $EA31, which blinks the cursor, scans the keyboard into the buffer at
;   $0277 (count $C6) and leaves through $EA81 (pull Y/X/A, RTI);
;   NMI through $0318 (RESTORE): acknowledges CIA 2, resets the I/O and screen
;   and goes to BASIC's warm start ($A002), which prints READY.;
;   a one-row screen editor: keys echo at the cursor, RETURN hands the
;   cursor's row to CHRIN's caller.
; Build: see README.md.

; --- zero page and RAM used here (the real machine's addresses where C64
; programs may meet them)
cpuddr    = $00           ; processor port direction
cpuport   = $01           ; processor port (banking)
lastkey   = $C5           ; matrix index of the key held at the last scan ($40 none)
keycount  = $C6           ; keys in the buffer
lineend   = $C8           ; CHRIN: length of the row being read
readidx   = $C9           ; CHRIN: next column to hand out
curkey    = $CB           ; scan: key found ($40 none)
blinkoff  = $CC           ; 0 = cursor blinks (only while CHRIN waits)
blinkcnt  = $CD           ; interrupts until the next blink
blinkon   = $CF           ; 1 = the cursor's character is shown reversed
linepend  = $D0           ; 1 = CHRIN is handing out a row
line      = $D1           ; (2) screen address of the cursor's row
col       = $D3           ; cursor column 0-39
row       = $D6           ; cursor row 0-24
chrtmp    = $D7           ; CHRIN's result
cline     = $F3           ; (2) colour RAM address of the cursor's row
colmask   = $F5           ; scan: column driven low
rows      = $F6           ; scan: rows read
src       = $AC           ; (2) scroll/clear pointers
dst       = $AE           ; (2)
hioff     = $A7           ; scroll: 0 for the screen, $D4 for colour RAM
keybuf    = $0277         ; keyboard buffer, 10 bytes
color     = $0286         ; text colour
shift     = $028D         ; 1 = a SHIFT key is down
irqvec    = $0314         ; RAM vectors
brkvec    = $0316
nmivec    = $0318

SCREEN    = $0400
COLRAM    = $D800
VIC       = $D000
CIA1      = $DC00
CIA2      = $DD00
BASCOLD   = $A000         ; BASIC's cold and warm start vectors
BASWARM   = $A002

.segment "KERNAL"

; --- RESET
reset:  sei
        cld
        ldx #$FF
        txs
        jsr ioinit
        lda #0                  ; clear zero page and pages 2-3
        ldx #2
@clr:   sta $00,x
        sta $0200,x
        sta $0300,x
        inx
        bne @clr
        sta $0200
        sta $0201
        sta $0300
        sta $0301
        jsr restor
        jsr scrinit
        jmp (BASCOLD)

; --- NMI (RESTORE) and BRK: back to READY.
nmih:   lda CIA2+$0D            ; acknowledge CIA 2
brkh:   sei
        cld
        ldx #$FF
        txs
        jsr ioinit
        jsr restor
        jsr scrinit
        jmp (BASWARM)

; --- RAM vectors to the ROM's handlers
restor: ldx #5
@l:     lda vectab,x
        sta irqvec,x
        dex
        bpl @l
        rts
vectab: .word irqh, brkh, nmih

; --- processor port, CIAs and VIC as at power-on
ioinit: lda #$37                ; BASIC, KERNAL, I/O in: the latch first,
        sta cpuport             ; so the ROM stays in when the lines turn
        lda #$2F                ; to outputs
        sta cpuddr
        lda #$7F                ; no CIA interrupts
        sta CIA1+$0D
        sta CIA2+$0D
        sta CIA1+$00            ; no keyboard column driven
        lda #0
        sta CIA1+$0E            ; timers stopped
        sta CIA1+$0F
        sta CIA2+$0E
        sta CIA2+$0F
        sta CIA1+$03            ; CIA 1 port B in (rows, joystick 1)
        lda #$FF
        sta CIA1+$02            ; CIA 1 port A out (columns)
        lda #$97                ; CIA 2 port A: VIC bank 0 ($0000-$3FFF)
        sta CIA2+$00
        lda #$3F
        sta CIA2+$02
        lda CIA1+$0D            ; drop pending interrupts
        lda CIA2+$0D
        lda #$25                ; timer A latch $4025: ~60 Hz at ~985 kHz
        sta CIA1+$04
        lda #$40
        sta CIA1+$05
        lda #$81                ; timer A interrupt on
        sta CIA1+$0D
        lda #$11                ; load latch, start, continuous
        sta CIA1+$0E
        ldx #$2E                ; VIC: all registers 0, then the text mode
        lda #0
@v:     sta VIC,x
        dex
        bpl @v
        lda #$1B                ; screen on, 25 rows, text
        sta VIC+$11
        lda #$C8                ; 40 columns
        sta VIC+$16
        lda #$14                ; screen $0400, characters at $1000 (the ROM)
        sta VIC+$18
        lda #$0F
        sta VIC+$19             ; acknowledge VIC interrupts
        lda #14                 ; light blue border
        sta VIC+$20
        lda #6                  ; blue background
        sta VIC+$21
        rts

; --- screen: light blue text, keys none, cursor off, clear
scrinit:
        lda #14
        sta color
        lda #0
        sta keycount
        sta linepend
        sta blinkon
        sta shift
        lda #1
        sta blinkoff
        lda #20
        sta blinkcnt
        lda #$40
        sta lastkey
        jmp clear

; --- the IRQ/BRK entry: push A/X/Y, then through the RAM vectors
irq:    pha
        txa
        pha
        tya
        pha
        tsx
        lda $0104,x             ; the status pushed by the interrupt
        and #$10                ; B flag: BRK
        beq @irq
        jmp (brkvec)
@irq:   jmp (irqvec)

nmi:    jmp (nmivec)

; --- blink the cursor (from the IRQ while CHRIN waits for a key)
blink:  lda blinkoff
        bne @r
        dec blinkcnt
        bne @r
        lda #20
        sta blinkcnt
        ldy col
        lda (line),y
        eor #$80
        sta (line),y
        lda blinkon
        eor #1
        sta blinkon
@r:     rts

; --- stop the blinking and put the cursor's character back
cursoroff:
        lda #1
        sta blinkoff
        lda blinkon
        beq @r
        ldy col
        lda (line),y
        eor #$80
        sta (line),y
        lda #0
        sta blinkon
@r:     rts

; --- scan the keyboard matrix; a new key goes into the buffer as PETSCII.
; Key index = column (port A bit driven low) * 8 + row (port B bit read low).
scankeys:
        lda #$40
        sta curkey
        lda #0
        sta shift
        sta CIA1+$00            ; all columns: is any key down?
        lda CIA1+$01
        cmp #$FF
        beq @done
        ldx #0
        lda #$FE
        sta colmask
@col:   lda colmask
        sta CIA1+$00
        lda CIA1+$01
        sta rows
@row:   lsr rows
        bcs @up
        lda keytab,x
        beq @mod                ; SHIFT, CTRL, C= are no keys of their own
        stx curkey
        bne @up
@mod:   cpx #15                 ; left SHIFT
        beq @sh
        cpx #52                 ; right SHIFT
        bne @up
@sh:    lda #1
        sta shift
@up:    inx
        txa
        and #7
        bne @row
        sec
        rol colmask
        cpx #64
        bne @col
@done:  lda #$7F
        sta CIA1+$00
        lda curkey
        cmp lastkey
        beq @r                  ; held (or still none): nothing new
        sta lastkey
        cmp #$40
        beq @r
        tax
        lda shift
        beq @plain
        lda shifttab,x
        jmp @put
@plain: lda keytab,x
@put:   beq @r                  ; no code for this key
        ldx keycount
        cpx #10
        bcs @r                  ; buffer full
        sta keybuf,x
        inc keycount
@r:     rts

; --- GETIN: A = next key from the buffer, 0 if none
getin:  php
        sei
        lda keycount
        beq @out
        ldy keybuf
        ldx #0
@l:     lda keybuf+1,x
        sta keybuf,x
        inx
        cpx #9
        bne @l
        dec keycount
        tya
@out:   plp
        tax                     ; Z/N from the key
        clc
        rts

; --- CHRIN: the first call edits on the screen until RETURN, then each call
; hands out one character of the cursor's row (trailing spaces dropped) and
; finally RETURN ($0D), when the cursor moves to the next row. X/Y kept.
chrin:  txa
        pha
        tya
        pha
        lda linepend
        bne @next
@wait:  lda #1                  ; show the cursor at the next interrupt
        sta blinkcnt
        lda #0
        sta blinkoff
        cli                     ; interrupts (the keyboard scan) from here on
@poll:  jsr getin
        beq @poll
        pha
        jsr cursoroff
        pla
        cmp #$0D
        beq @enter
        jsr chrout
        jmp @wait
@enter: ldy #39
@trim:  lda (line),y
        cmp #$20
        bne @end
        dey
        bpl @trim
@end:   iny
        sty lineend
        lda #0
        sta readidx
        inc linepend
@next:  ldy readidx
        cpy lineend
        bcs @eol
        inc readidx
        lda (line),y            ; screen code to PETSCII
        and #$7F
        cmp #$20
        bcs @a
        ora #$40                ; 0-31: @ A-Z [ pound ] arrows
        bne @out
@a:     cmp #$40
        bcc @out                ; 32-63: as they are
        cmp #$60
        bcs @b
        ora #$80                ; 64-95: $C0-$DF
        bne @out
@b:     adc #$3F                ; 96-127: $A0-$BF (carry is set)
        bne @out
@eol:   lda #0
        sta linepend
        lda #$0D
        jsr chrout
@out:   sta chrtmp
        pla
        tay
        pla
        tax
        lda chrtmp
        clc
        rts

; --- CHROUT: print the PETSCII character in A at the cursor. A/X/Y kept.
chrout: pha
        txa
        pha
        tya
        pha
        tsx
        lda $0103,x
        jsr putc
        pla
        tay
        pla
        tax
        pla
        clc
        rts

putc:   cmp #$0D
        beq crlf
        cmp #$8D
        beq crlf
        cmp #$93
        beq clear
        cmp #$13
        beq home
        cmp #$14
        beq del
        cmp #$11
        beq down
        cmp #$91
        beq up
        cmp #$1D
        beq right
        cmp #$9D
        beq left
        jsr toscreen
        bcs done                ; other control codes: nothing
        ldy col
        sta (line),y
        lda color
        sta (cline),y
right:  inc col
        lda col
        cmp #40
        bcc done
crlf:   lda #0
        sta col
down:   ldx row
        cpx #24
        bcc @next
        jsr scroll
        ldx #23
@next:  inx
        stx row
        jmp setline
up:     ldx row
        beq done
        dex
        stx row
        jmp setline
left:   lda col
        beq @wrap
        dec col
        rts
@wrap:  ldx row
        beq done
        lda #39
        sta col
        bne up
home:   lda #0
        sta col
        sta row
        beq setline
done:   rts

; DEL: the characters right of the cursor move one left over the one before it
del:    ldy col
        beq done
        dec col
@l:     lda (line),y
        dey
        sta (line),y
        iny
        iny
        cpy #40
        bcc @l
        lda #$20
        ldy #39
        sta (line),y
        rts

; clear screen (spaces) and colour RAM (text colour), cursor home
clear:  ldx #24
@r:     lda rowlo,x
        sta src
        sta dst
        lda rowhi,x
        sta src+1
        clc
        adc #>(COLRAM-SCREEN)
        sta dst+1
        ldy #39
@c:     lda #$20
        sta (src),y
        lda color
        sta (dst),y
        dey
        bpl @c
        dex
        bpl @r
        bmi home

; line/cline = the cursor row's addresses
setline:
        ldx row
        lda rowlo,x
        sta line
        sta cline
        lda rowhi,x
        sta line+1
        clc
        adc #>(COLRAM-SCREEN)
        sta cline+1
        rts

; PETSCII in A to a screen code; carry set for codes that print nothing
toscreen:
        cmp #$20
        bcc @no
        cmp #$40
        bcc @ok                 ; $20-$3F: as they are
        cmp #$60
        bcc @m3F                ; $40-$5F: 0-31
        cmp #$80
        bcc @m5F                ; $60-$7F: 64-95
        cmp #$A0
        bcc @no
        cmp #$C0
        bcs @m7F                ; $C0-$FF: 64-127
        sbc #$3F                ; $A0-$BF: 96-127 (carry clear: minus $40)
        clc
        rts
@m7F:   and #$7F
        clc
        rts
@m5F:   and #$5F
        clc
        rts
@m3F:   and #$3F
@ok:    clc
        rts
@no:    sec
        rts

; scroll the screen and colour RAM up one row; the bottom row is cleared
scroll: lda #0
        jsr @pass
        lda #>(COLRAM-SCREEN)
@pass:  sta hioff
        ldx #0
@row:   lda rowlo+1,x
        sta src
        lda rowhi+1,x
        clc
        adc hioff
        sta src+1
        lda rowlo,x
        sta dst
        lda rowhi,x
        clc
        adc hioff
        sta dst+1
        ldy #39
@c:     lda (src),y
        sta (dst),y
        dey
        bpl @c
        inx
        cpx #24
        bne @row
        ldy #39                 ; src is now the bottom row
        lda #$20
        ldx hioff
        beq @f
        lda color
@f:     sta (src),y
        dey
        bpl @f
        rts

; LOAD at $FFD5 is trapped by the emulator; run here it finds nothing
load:   sec
        rts

; screen row addresses
rowlo:
.repeat 25, I
        .byte <(SCREEN + I * 40)
.endrepeat
rowhi:
.repeat 25, I
        .byte >(SCREEN + I * 40)
.endrepeat

; PETSCII of the 64 matrix keys, index column * 8 + row; 0 = modifier/none.
; Columns (port A bit): 0 DEL RETURN CRSR-RIGHT F7 F1 F3 F5 CRSR-DOWN
; 1 3 W A 4 Z S E LSHIFT    2 5 R D 6 C F T X    3 7 Y G 8 B H U V
; 4 9 I J 0 M K O N         5 + P L - . : @ ,
; 6 POUND * ; HOME RSHIFT = UP-ARROW /   7 1 LEFT-ARROW CTRL 2 SPACE C= Q STOP
keytab: .byte $14, $0D, $1D, $88, $85, $86, $87, $11
        .byte "3WA4ZSE", 0
        .byte "5RD6CFTX"
        .byte "7YG8BHUV"
        .byte "9IJ0MKON"
        .byte "+PL-.:@,"
        .byte $5C, "*;", $13, 0, "=", $5E, "/"
        .byte "1", $5F, 0, "2 ", 0, "Q", $03
; the same with SHIFT: INST, CRSR-LEFT/UP, F2-F8, shifted digits and
; punctuation, letters as $C1-$DA, CLR
shifttab:
        .byte $94, $8D, $9D, $8C, $89, $8A, $8B, $91
        .byte "#", $D7, $C1, "$", $DA, $D3, $C5, 0
        .byte "%", $D2, $C4, "&", $C3, $C6, $D4, $D8
        .byte "'", $D9, $C7, "(", $C2, $C8, $D5, $D6
        .byte ")", $C9, $CA, "0", $CD, $CB, $CF, $CE
        .byte $DB, $D0, $CC, $DD, ">[", $BA, "<"
        .byte $A9, $C0, "]", $93, 0, "=", $DE, "?"
        .byte "!", $5F, 0, $22, $A0, 0, $D1, 0

; --- the IRQ handler ($0314 points here): cursor, keyboard, acknowledge CIA 1
.segment "IRQ"
irqh:   jsr blink
        jsr scankeys
        lda CIA1+$0D
        jmp irqend

.segment "IRQEND"
irqend: pla
        tay
        pla
        tax
        pla
        rti

; --- jump table
.segment "JUMPS"
        jmp chrin               ; $FFCF CHRIN
        jmp chrout              ; $FFD2 CHROUT
        jmp load                ; $FFD5 LOAD

.segment "GETINJ"
        jmp getin               ; $FFE4 GETIN

.segment "VECTORS"
        .word nmi, reset, irq
