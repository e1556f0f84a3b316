; basic.s - a STAND-IN for the C64's BASIC ROM ($A000-$BFFF), not a copy of it.
; It is no BASIC interpreter; it honours only:
;   cold start vector at $A000 (from the KERNAL's reset): an empty program at
;   $0801 ($2B/$2C = $0801, end pointers $2D-$32 = $0803), a start line;
;   warm start vector at $A002 (NMI, BRK): READY.;
;   the commands of a line read through CHRIN:
;     RUN        a program whose first line is SYS n (token $9E) starts at n
;                (JSR); any other program: READY.
;     SYS n      JSR n
;     LOAD"name"[,device[,secondary]]  name at ($BB), length $B7, device $BA,
;                secondary $B9, then JSR LOAD ($FFD5)
;   an empty line does nothing, anything else is ?SYNTAX ERROR.
; Build: see README.md.

CHRIN     = $FFCF
CHROUT    = $FFD2
LOAD      = $FFD5

num       = $14           ; (2) number read by getnum
strptr    = $22           ; (2) string to print
tmp       = $26           ; scratch index
txtptr    = $7A           ; (2) text being read
txttab    = $2B           ; (2) start of the BASIC program
vartab    = $2D           ; (6) end pointers (variables, arrays, end of arrays)
fnlen     = $B7           ; LOAD: name length
secaddr   = $B9           ; LOAD: secondary address
device    = $BA           ; LOAD: device
fnadr     = $BB           ; (2) LOAD: name address
col       = $D3           ; KERNAL's cursor column
buf       = $0200         ; the line read

.segment "BASIC"
        .word cold              ; $A000
        .word warm              ; $A002

cold:   lda #<$0801
        sta txttab
        lda #>$0801
        sta txttab+1
        lda #0                  ; empty program: 0 before it, null link
        sta $0800
        sta $0801
        sta $0802
        ldx #4
@end:   lda #<$0803
        sta vartab,x
        lda #>$0803
        sta vartab+1,x
        dex
        dex
        bpl @end
        lda #<banner
        ldy #>banner
        jsr print
warm:   cld
ready:  ldx #$FF
        txs
        lda col                 ; start READY. on a row of its own
        beq @r
        lda #$0D
        jsr CHROUT
@r:     lda #<msgready
        ldy #>msgready
        jsr print

; read a line into buf (zero-terminated) and run it
main:   ldx #0
@l:     jsr CHRIN
        cmp #$0D
        beq @e
        cpx #88
        bcs @l
        sta buf,x
        inx
        bne @l
@e:     lda #0
        sta buf,x
        lda #<buf
        sta txtptr
        lda #>buf
        sta txtptr+1
        ldy #0
        jsr skipsp
        beq main                ; empty line
        ldx #kwrun-kwtab
        jsr match
        bcc run
        ldx #kwsys-kwtab
        jsr match
        bcc sys
        ldx #kwload-kwtab
        jsr match
        bcs syntax
        jmp doload
syntax: lda #<msgsyntax
        ldy #>msgsyntax
        jsr print
        jmp ready

; RUN: the program's first line must be SYS n
run:    jsr skipsp
        bne syntax
        lda $0801               ; link of the first line: none = no program
        ora $0802
        beq toready
        lda #<$0805             ; after link and line number
        sta txtptr
        lda #>$0805
        sta txtptr+1
        ldy #0
        jsr skipsp
        cmp #$9E                ; SYS token
        bne toready
        iny
        jsr skipsp
        cmp #'('
        bne @n
        iny
@n:     jsr getnum
        bcs toready
        bcc gosys

; SYS n
sys:    jsr getnum
        bcs syntax
gosys:  jsr jumpnum
toready:
        jmp ready

jumpnum:
        jmp (num)

synerr: jmp syntax

; LOAD"name"[,device[,secondary]]
doload: jsr skipsp
        cmp #'"'
        bne synerr
        iny
        sty tmp                 ; the name starts here (in buf)
@n:     lda (txtptr),y
        beq @e
        cmp #'"'
        beq @e
        iny
        bne @n
@e:     tya
        sec
        sbc tmp
        sta fnlen
        lda tmp
        sta fnadr               ; buf is page-aligned
        lda #>buf
        sta fnadr+1
        lda (txtptr),y
        beq @d
        iny                     ; past the closing quote
@d:     lda #1                  ; defaults: device 1, secondary 0
        sta device
        lda #0
        sta secaddr
        jsr skipsp
        cmp #','
        bne @go
        iny
        jsr getnum
        bcs synerr
        lda num
        sta device
        jsr skipsp
        cmp #','
        bne @go
        iny
        jsr getnum
        bcs synerr
        lda num
        sta secaddr
@go:    jsr skipsp
        bne synerr
        lda #<msgsearch
        ldy #>msgsearch
        jsr print
        ldy #0
@p:     cpy fnlen
        beq @pe
        lda (fnadr),y
        jsr CHROUT
        iny
        bne @p
@pe:    lda #<msgloading
        ldy #>msgloading
        jsr print
        lda #0                  ; load (not verify) to the start of BASIC
        ldx txttab
        ldy txttab+1
        jsr LOAD
        bcs @err
        jmp ready
@err:   lda #<msgloaderr
        ldy #>msgloaderr
        jsr print
        jmp ready

; A = first non-space at (txtptr),y (Y moved to it); Z set at the end
skipsp: lda (txtptr),y
        cmp #' '
        bne @r
        iny
        bne skipsp
@r:     ora #0
        rts

; keyword at kwtab+X at (txtptr),y? Carry clear and Y past it if so.
match:  sty tmp
@l:     lda kwtab,x
        beq @yes
        cmp (txtptr),y
        bne @no
        inx
        iny
        bne @l
@yes:   clc
        rts
@no:    ldy tmp
        sec
        rts

; decimal number at (txtptr),y into num; carry set if there is no digit
getnum: jsr skipsp
        sty tmp
        lda #0
        sta num
        sta num+1
@d:     lda (txtptr),y
        sec
        sbc #'0'
        cmp #10
        bcs @end
        pha
        asl num                 ; num = num * 10 + digit
        rol num+1
        lda num
        ldx num+1
        asl num
        rol num+1
        asl num
        rol num+1
        clc
        adc num
        sta num
        txa
        adc num+1
        sta num+1
        pla
        clc
        adc num
        sta num
        bcc @c
        inc num+1
@c:     iny
        bne @d
@end:   cpy tmp
        beq @none
        clc
        rts
@none:  sec
        rts

; print the zero-terminated string at A (low), Y (high)
print:  sta strptr
        sty strptr+1
        ldy #0
@l:     lda (strptr),y
        beq @r
        jsr CHROUT
        iny
        bne @l
@r:     rts

kwtab:
kwrun:  .byte "RUN", 0
kwsys:  .byte "SYS", 0
kwload: .byte "LOAD", 0

banner:     .byte 13, "    **** J64 STAND-IN ROM ****", 13, 13
            .byte " 64K RAM SYSTEM", 13, 13, 0
msgready:   .byte "READY.", 13, 0
msgsyntax:  .byte "?SYNTAX ERROR", 13, 0
msgsearch:  .byte "SEARCHING FOR ", 0
msgloading: .byte 13, "LOADING", 13, 0
msgloaderr: .byte "?LOAD ERROR", 13, 0
