/**
 * sysmem.c: _sbrk, through which newlib's malloc gets its heap.
 *
 * The heap starts at "end", the end of .bss, and may grow up to _Min_Stack_Size bytes below
 * _estack, the top of the stack: all three are set by the project's linker script.
 */
#include <errno.h>
#include <stddef.h>
#include <stdint.h>

extern uint8_t end;
extern uint8_t _estack;
extern uint8_t _Min_Stack_Size; /* its address is the size */

static uint8_t *heap_end = NULL;

void *_sbrk(ptrdiff_t incr)
{
	uint8_t *prev;

	if (heap_end == NULL)
		heap_end = &end;
	if (heap_end + incr > &_estack - (uint32_t)&_Min_Stack_Size) {
		errno = ENOMEM;
		return (void *)-1;
	}
	prev = heap_end;
	heap_end += incr;
	return prev;
}
